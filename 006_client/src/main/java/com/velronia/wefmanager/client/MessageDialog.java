/*
 * Undecorated, always-on-top popup that shows HTML text. It either dismisses on a click or, in its
 * modal form, collects an answer through OK and Cancel. showAsync pushes text in: it centers the
 * dialog on parent and runs a ShowTextTask on the event thread, and blank text hides the dialog.
 * ask blocks in setVisible until OkListener or the cancel handler sets result and hides the
 * dialog.
 */
package com.velronia.wefmanager.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import com.velronia.utils.MiscUtils;

/**
 * Used to display a message; it can also be used to request information.
 * 
 *
 */
public final class MessageDialog extends JDialog {

	private JPanel contentPanel = new JPanel();
	/**
	 * Package-visible so that ShowTextTask can write the content and OkListener can read it.
	 */
	JTextPane textPane = new JTextPane();
	/**
	 * Answer from the last ask call: OkListener sets it, and Cancel clears it back to null.
	 */
	String result = null;
	private Container parent;

	public MessageDialog( Container container, boolean modeless, int autoCloseInterval) {
		
		setModal( false);
		setUndecorated( true);
		parent = container;
		
		contentPanel.setPreferredSize( new Dimension( 400, 225));
		contentPanel.setBorder( new EtchedBorder( EtchedBorder.RAISED));
		contentPanel.setLayout( new BorderLayout());

		textPane.setContentType( "text/html");
		textPane.setText( "");
		textPane.setBackground( new Color( 0xffffe7));
		
		JScrollPane scrollPane = new JScrollPane( textPane);
		contentPanel.add( scrollPane, BorderLayout.CENTER);
		
		// Auto-close runs on its own thread. After the interval it calls showAsync with empty
		// text, which hides the dialog whatever it shows at that point.
		if( autoCloseInterval > 0) {
			Runnable cw = new Runnable() {
				public void run() {
					MiscUtils.sleep( autoCloseInterval);
					showAsync( "");
				}
			};
			new Thread( cw).start();
		}
		
		// True keeps the dialog non-modal and read-only, closed by a click; false makes it modal
		// and adds the OK and Cancel buttons.
		if( modeless) {

			// click on it to dismiss.
			textPane.setEditable( false);
			textPane.addMouseListener( new DismissOnClickListener( this));
			
		} else {
			
			setModal( true);
			
			// Add OK/Cancel buttons
			MessageDialog dialog = MessageDialog.this;
			final JPanel buttonPanel = new JPanel();
			
			// --------- OK Button -------------
			{
				JButton okButton = new JButton( "Ok");
				okButton.setPreferredSize( new Dimension( 75, 25));
				okButton.addActionListener( new OkListener( dialog));
				buttonPanel.add( okButton);
			}
			
			// --------- CANCEL Button -------
			{
				JButton cancelButton = new JButton( "Cancel");
				cancelButton.setPreferredSize( new Dimension( 75, 25));
				cancelButton.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent e) {
						dialog.result = null;
						dialog.setVisible( false);
					}
				});
				buttonPanel.add( cancelButton);
			}
			
			// Add buttons to the dialog pane
			contentPanel.add( buttonPanel, BorderLayout.SOUTH);

		}
		
		getContentPane().add( contentPanel);
		
		try {
			setAlwaysOnTop( true);
		} catch( Exception e) {
			// Setting it on top may not be permitted; this is only reported on the console.
			System.out.println( "Unable to set Window on top. " + e.getMessage());
		}
		
		pack();
	}

	public final void showAsync( String html) {
		
		Runnable task = new ShowTextTask( this, html);

		// Center so that we display in the proper location
		MiscUtils.centerOn( this, parent);
		if( SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater( task);
		}
	}
	
	/**
	 * Useful only with the modal form: setVisible blocks until a button hides the dialog, and
	 * result then holds the text pane's content, or null after Cancel.
	 */
	public final String ask( String text) {
		textPane.setText( text);
		MiscUtils.centerOn(this, this.parent); // Center so that we display in the proper location 
		this.setVisible( true);
		return result; // Will remain null if "Cancelled"
	}
}
