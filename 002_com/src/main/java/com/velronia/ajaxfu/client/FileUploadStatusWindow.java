/*
 * Modal progress popup for an upload. It shows the file name, size, bytes transferred, elapsed and
 * remaining time, speed and percentage, plus a bar image whose width follows the percentage, and
 * an Abort button. AjaxFileUpload.displayUploadStatusWindow creates it once, then calls
 * setRunning(true) and shows it for each upload. The window hides itself after its fifth "transfer
 * completed" size text since the last setRunning call. hide always clears the running flag.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

public class FileUploadStatusWindow extends PopupPanel
{
	/**
	 * Receives abort requests through AbortClickHandler; AjaxFileUpload passes itself here.
	 */
	UploadAbortHandler abortHandler = null;
	
	/**
	 * Counts setFileSizeText calls whose text is "transfer completed" in any case; setRunning
	 * resets it to 0.
	 */
	private int totalInvalids = 0;
	/**
	 * Package-visible because AbortClickHandler reads its text as the name of the upload to abort.
	 */
	Label fileNameLabel;
	private Label fileSizeLabel;
	private Label transferredLabel;
	private Label percentCompleteLabel; 
	private Label timeElapsedLabel;
	private Label timeRemainingLabel;
	private Label transferSpeedLabel;
	private Image statusBar;
	private boolean running = false;
	/**
	 * Package-visible so AbortClickHandler can show "Aborting..."; setRunning restores "Abort".
	 */
	Button abortButton;
	
	public FileUploadStatusWindow(UploadAbortHandler abortHandler)
	{
		fileNameLabel = new Label("Initializing...");
		fileSizeLabel = new Label();
		transferredLabel = new Label();
		percentCompleteLabel = new Label();
		timeElapsedLabel = new Label();
		timeRemainingLabel = new Label();
		transferSpeedLabel = new Label();
		statusBar = new Image("images/memoryBlue.png");
		abortButton = new Button("Abort");
		this.abortHandler = abortHandler;
		addStyleName("uploadStatusWindow");
		statusBar.addStyleName("uploadStatusWindowStatusBar");
		
        // Auto-hide is off and the popup is modal, so clicks outside it neither dismiss it nor
        // reach the page during an upload.
        setAutoHideEnabled(false);
        setModal(true);
		
		Label fileNameLabelWithDefaultText = new Label("File name:");
		Label sizeLabelWithDefaultText = new Label("Size:");
		Label transferredLabelWithDefaultText = new Label("Transferred:");
		Label timeElapsedLabelWithDefaultText = new Label("Time elapsed:");
		Label timeRemainingLabelWithDefaultText = new Label("Time remaining:");

		Label transferSpeedLabelWithDefaultText = new Label("Transfer speed:");
		Label percentCompleteLabelWithDefaultText = new Label("Percent complete:");
		fileNameLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		sizeLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		transferredLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		percentCompleteLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		timeElapsedLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		timeRemainingLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");
		transferSpeedLabelWithDefaultText.addStyleName("uploadStatusWindowLabel");

		// Nine rows and three columns: column 0 holds only the spinner in row 0, column 1 holds
		// the captions in rows 0–6, column 2 holds their values, row 7 holds the bar and row 8 the
		// Abort button.
		Grid grid = new Grid(9, 3);
		grid.setWidget(0, 0, new Image("images/loading.gif"));
		grid.setWidget(0, 1, fileNameLabelWithDefaultText);
		grid.setWidget(1, 1, sizeLabelWithDefaultText);
		grid.setWidget(2, 1, transferredLabelWithDefaultText);
		grid.setWidget(3, 1, timeElapsedLabelWithDefaultText);
		grid.setWidget(4, 1, timeRemainingLabelWithDefaultText);
		grid.setWidget(5, 1, transferSpeedLabelWithDefaultText);
		grid.setWidget(6, 1, percentCompleteLabelWithDefaultText);
		
		grid.setWidget(0, 2, fileNameLabel);
		grid.setWidget(1, 2, fileSizeLabel);
		grid.setWidget(2, 2, transferredLabel);
		grid.setWidget(3, 2, timeElapsedLabel);
		grid.setWidget(4, 2, timeRemainingLabel);
		grid.setWidget(5, 2, transferSpeedLabel);
		grid.setWidget(6, 2, percentCompleteLabel);
		grid.setWidget(7, 2, statusBar);
		grid.setWidget(8, 2, abortButton);
		// Same 200 px width the bar reaches at 100 percent (100 × 2).
		percentCompleteLabel.setWidth("200px");
		setWidget(grid);
		abortButton.addClickHandler(new AbortClickHandler(this));
		abortButton.setStyleName("dialogButton");
	}
	public int getTotalInvalids()
	{
		return totalInvalids;
	}
	@Override
	public void hide()
	{
		super.hide();
		// Cleared after super.hide, so isRunning reports false once the popup is gone, whoever hid
		// it.
		this.running = false;
	}
	public void setFileNameText(String fileName)
	{
		fileNameLabel.setText(fileName);
	}
	public void setFileSizeText(String columnFileSizeCounter)
	{
		// The label is updated before counting. Five calls with "Transfer Completed" after
		// setRunning bring the count to 5 and hide the window. Because the count never drops until
		// setRunning, every later call hides the window again, whatever its text.
		fileSizeLabel.setText(columnFileSizeCounter);
		if (columnFileSizeCounter != null
				&& columnFileSizeCounter.equalsIgnoreCase("transfer completed"))
		{
			totalInvalids++;
		}
		if (totalInvalids >= 5)
			this.hide();
	}
	public void setTransferredText(String columnTransfererCounter)
	{
		transferredLabel.setText(columnTransfererCounter);
	}
	public void setPercentCompleteText(String percentComplete, int percentNumeric, String timeElapsed, String timeRemaining, String speed)
	{
		// Width is percentNumeric × 2 at a fixed height of 12, for example 37 → 74×12 and 100 →
		// 200×12; values above 100 give a wider bar.
		statusBar.setPixelSize(percentNumeric*2, 12);

		// Null, empty or whitespace-only values show "Unknown" instead of a blank field.
		if(timeElapsed == null|| timeElapsed.trim().length() == 0)
			timeElapsedLabel.setText("Unknown");
		else
			timeElapsedLabel.setText(timeElapsed);

		if(timeRemaining == null || timeRemaining.trim().length() == 0)
			timeRemainingLabel.setText("Unknown");
		else
			timeRemainingLabel.setText(timeRemaining);

		if(speed == null || speed.trim().length() == 0)
			transferSpeedLabel.setText("Unknown");
		else
			transferSpeedLabel.setText(speed);

		percentCompleteLabel.setText(percentComplete);
	}
	public void setRunning(boolean b)
	{
		// The counter and button text are reset whatever b is, so setRunning(false) also clears
		// them.
		this.totalInvalids = 0;
		this.abortButton.setText("Abort");
		this.running = b;
	}
	public boolean isRunning()
	{
		return running;
	}
}
