/*
 * Pushes a finished result set into the MainPanel on the event thread. The rows go into the table,
 * and the first row is selected when there are any. The location label and comments are updated,
 * the status text is cleared, and the busy state is lifted last.
 */
package com.velronia.wefmanager.client;

import java.util.List;

import com.velronia.common.util.CommonUtils;

final class ResultTableTask implements Runnable {

	private MainPanel host;		// Host class
	private final List rows;
	private final String label;
	private final String status;

	ResultTableTask( MainPanel host, List rows, String label, String status) {
		this.host = host;
		this.rows = rows;
		this.label = label;
		this.status = status;
	}
	
	public final void run() {
		
		// UI component must be manipulated in the Event-Dispatching thread
		host.setRows( rows);

		// Select the first row in the table
		if( host.table.getRowCount() > 0) {
			host.table.setRowSelectionInterval( 0, 0);
		}

		host.locationLabel.setText( label);
		
		host.table.updateUI();	// Repaint.
		
		host.updateComments( status, rows, label);
		
		host.setStatusText( "");

		CommonUtils.setBusy( host.contentPanel, false);	// No longer working.
			
	}
}
