/*
 * Sends left clicks on the host table to a single-click or double-click handler with the row and
 * column under the pointer. Every click's time is recorded in lastClickTime.
 */
package com.velronia.wefmanager.client;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TableClickListener extends MouseAdapter {

	private MainPanel host;		// Host class

	TableClickListener( MainPanel host) {
		this.host = host;
	}
	
	@Override
	public final void mouseClicked( MouseEvent e) {

		host.lastClickTime = System.currentTimeMillis();

		if( !e.getComponent().isEnabled()) {
		
			// The table is disabled, no response is needed.
			return;

		}
		
		if( e.getButton() !=  MouseEvent.BUTTON1) {
			// We are interested in the left button only.
			return;
		}
		
		Point p = e.getPoint();
		
		// rowAtPoint and columnAtPoint return -1 outside the cells, and that value is passed on to
		// the handlers.
		int row=host.table.rowAtPoint( p);
		int col=host.table.columnAtPoint( p);

		
		// A double click first arrives as a click count of 1, so handleSingleClick runs before
		// handleDoubleClick.
		if ( e.getClickCount() == 2) {
			
			// Reset for next timing session
			host.lastClickTime = 0L;

			host.handleDoubleClick( row, col);
			
		} else {
			
			// Single click
			host.handleSingleClick( row, col);
			
		}

	}

}
