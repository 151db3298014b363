/*
 * Mouse listener on the file table that stamps every click time into the owner's requestToken and
 * dispatches left clicks on enabled components.
 */
package com.velronia.wefmanager.client;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles single and double left-button clicks on the file table.
 */
final class TableClickListener extends MouseAdapter
{
	/** the remote panel object */
	private BrowserPanel owner;

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 */
	TableClickListener(final BrowserPanel owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * A single left-button click selects the row, a double click is handled by processDoubleClick().
	 * 
	 * @param me the event object.
	 */
	public final void mouseClicked(final MouseEvent me)
	{
		// Every click records the current time, even on a disabled component or with another
		// button.
		this.owner.requestToken = System.currentTimeMillis();

		if (me.getComponent().isEnabled())
		{
			if (me.getButton() == MouseEvent.BUTTON1)
			{
				final Point point = me.getPoint();
				// rowAtPoint and columnAtPoint return -1 outside the table's cells, and those
				// values are passed on as they are.
				int row = this.owner.fileTable.rowAtPoint(point);
				final int col = this.owner.fileTable.columnAtPoint(point);

				if (me.getClickCount() == 2)
				{
					// A double click clears requestToken to 0 before openRow runs.
					this.owner.requestToken = 0L;
					this.owner.openRow(row, col);
				}
				else
				{
					this.owner.showNoteForRow(row, col);
				}
			}
		}
	}
}
