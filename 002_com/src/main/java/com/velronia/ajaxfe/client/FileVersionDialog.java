/*
 * Modal dialog that lists the stored versions of one file in a table and a drop-down, with Close
 * and Download buttons and, for encrypted files, a password field. Its package-private fields are
 * read directly by DownloadClickHandler and VerifyPasswordCallback. Those classes check the choice
 * and end in downloadVersion, which hands file name, version and password to the
 * VersionDialogHandler and closes the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class FileVersionDialog extends DialogBox
{
	private DockPanel mainPanel;
	/**
	 * Column indexes shared by the header row and every data row; changing one moves that field in
	 * both.
	 */
	private int sizeColumn		= 2;
	private int dateColumn		= 1;
	private int versionColumn	= 0;
	/**
	 * Stays null unless the file is encrypted, so readers must check for null or know the file is
	 * encrypted.
	 */
	PasswordTextBox passwordBox;
	private ListControl versionTable;
	/**
	 * Filled by buildVersionTable in the same order as the table rows, so a selected index matches
	 * the data row one below the header.
	 */
	ListBox versionList;
	FileVersionHolder versionHolder;

	String sessionId;
	String userId;
	FileManServiceAsync fileService;

	VersionDialogHandler handler;

	public FileVersionDialog( FileVersionHolder vh, VersionDialogHandler handler, FileManServiceAsync fileService, String userId, String sessionId)
	{
		// Not auto-hiding on outside clicks, and modal, per GWT's DialogBox(autoHide, modal).
		super(false, true);
		this.handler = handler;
		this.versionHolder = vh;
		this.userId = userId;
		this.sessionId = sessionId;
		this.fileService = fileService;

		setText("Versions for " + vh.getFileName());
		
		mainPanel = new DockPanel();
		mainPanel.setStyleName("pdMainPanel");


		HTML vPanel = new HTML("<b>Total versions: </b>" +versionHolder.getTotalFiles());
		vPanel.setStyleName("versionDlgPwdPanel");


		// Add a close button at the bottom of the dialog
		Button closeButton = new Button("Close");
		closeButton.setStyleName("dialogButton");
		closeButton.addClickHandler( new CloseClickHandler( this) );

		// Add a download button at the bottom of the dialog
		Button downloadButton = new Button("Download");
		downloadButton.setStyleName("dialogButton");
		downloadButton.addClickHandler( new DownloadClickHandler( this) );


		VerticalPanel topPanel = new VerticalPanel();
		topPanel.setStyleName("versionDlgTopPanel");
		topPanel.add(vPanel);


		// The password row is built only here, which is why passwordBox stays null for unencrypted
		// files.
		if ( versionHolder.isEncrypted())
		{
			HorizontalPanel p = new HorizontalPanel();
			p.setStyleName("versionDlgPwdPanel");
			p.add( new HTML("<b>Encryption Password: </b>"));

			passwordBox = new PasswordTextBox();
			p.add( passwordBox );
			topPanel.add(p);

		}
		versionList = new ListBox(false);
		versionList.setStyleName("versionDlgCombo");

		HorizontalPanel bottomPanel = new HorizontalPanel();
		bottomPanel.setStyleName("versionDlgBottomPanel");
		
		bottomPanel.add(closeButton);
		bottomPanel.add(downloadButton);
		bottomPanel.add(versionList);

		closeButton.setTitle("Close");

		// Must run after versionList is created, because buildVersionTable adds each version to
		// it.
		Widget vTable = buildVersionTable();

		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setStyleName("drFileScroller");
		scrollPanel.add(vTable);

		mainPanel.add(topPanel, DockPanel.NORTH );
		mainPanel.add(scrollPanel, DockPanel.CENTER);
		mainPanel.add(bottomPanel, DockPanel.SOUTH);


		setWidget(mainPanel);
	}





	private Widget buildVersionTable()
	{
		versionTable = new ListControl();

		String lblVersion = "Version";
		String lblSize	  = "Size";
		String lblDate    = "Date";

		// Widths go on the header cells of row 0; the date column gets a fixed pixel width while
		// the others take percentages.
		versionTable.getCellFormatter().setWidth(0, versionColumn, "15%");
		versionTable.getCellFormatter().setWidth(0, dateColumn   , "55px" );
		versionTable.getCellFormatter().setWidth(0, sizeColumn   , "30%" );

		// Add the header row
		Label lbl1 = new Label(lblVersion); lbl1.setStyleName("listTableHeader");
		Label lbl2 = new Label(lblDate   ); lbl2.setStyleName("listTableHeader");
		Label lbl3 = new Label(lblSize   ); lbl3.setStyleName("listTableHeader");
		versionTable.setWidget(0, versionColumn	, lbl1 );
		versionTable.setWidget(0, dateColumn 	, lbl2 );
		versionTable.setWidget(0, sizeColumn 	, lbl3 );

		versionTable.setCellPadding(0);
		versionTable.setStyleName("listTable");
		versionTable.setHeight("200px");

		// Row 0 is the header, so file kk goes into row kk + 1.
		for ( int kk = 0; kk<versionHolder.getTotalFiles(); kk++)
		{
			VersionedFile vfile = versionHolder.getFiles()[kk];
			String versionNumber = ""+vfile.getVersionNumber();
			// Integer.MAX_VALUE is shown as "Current" both in the table and in the drop-down.
			if ( Integer.MAX_VALUE == vfile.getVersionNumber())
				versionNumber = "Current";
			
				
			versionList.addItem(versionNumber);

			versionTable.setWidget(kk + 1, versionColumn, new Label( versionNumber ));
			versionTable.setWidget(kk + 1, dateColumn, new Label( vfile.getLastModified() ));
			versionTable.setWidget(kk + 1, sizeColumn, new Label( vfile.getSize() ));
		}

		// For 3 versions r is 13, so rows 4 to 13 get blank cells; from 8 versions up r is no
		// greater than the count and no blank rows are added.
		int r = 16 - versionHolder.getTotalFiles(); // pad with blank rows so the table keeps its height
		for ( int kk = versionHolder.getTotalFiles(); kk < r; kk++)
		{
			versionTable.setWidget(kk + 1, versionColumn, new HTML( "&nbsp;"    ));
			versionTable.setWidget(kk + 1, dateColumn  , new HTML( "&nbsp;"    ));
			versionTable.setWidget(kk + 1, sizeColumn  , new HTML( "&nbsp;"    ));
		}
		
		return versionTable;
	}





	/**
	 * Reached from DownloadClickHandler for unencrypted files and from VerifyPasswordCallback
	 * after the server accepts the password; the dialog closes after the handoff.
	 */
	final void downloadVersion( int version, String pwd)
	{
		handler.downloadVersionedFile(versionHolder.getFileName(), version, pwd);
		hide();
	}

	/**
	 * Focus goes to the password field only when one exists; otherwise nothing is focused.
	 */
	public void setAppropriateFocus()
	{
		if (passwordBox != null)
			passwordBox.setFocus(true);
	}
}
