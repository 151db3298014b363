/*
 * Runnable that shows a fetched folder listing on the owner panel. It fills the table with rows,
 * selects the first row when there is one, and sets the path field to text. It then rebuilds the
 * folder tree nodes, clears the status and restores the cursor.
 */
package com.velronia.wefmanager.client;

import java.util.List;

import com.velronia.utils.MiscUtils;

final class PopulateTableTask implements Runnable
{
	/** the owner panel */
	private BrowserPanel owner;

	private final List rows;

	private final String text;
	private final String label;

	PopulateTableTask(final BrowserPanel owner, final List rows, final String text, final String label)
	{
		super();
		this.owner = owner;
		this.rows = rows;
		this.text = text;
		this.label = label;
	}

	/**
	 * Fills the table and the tree with the rows.
	 */
	public final void run()
	{
		this.owner.showFileListing(this.rows);

		// The guard keeps row 0 from being selected in an empty table.
		if (this.owner.fileTable.getRowCount() > 0)
		{
			this.owner.fileTable.setRowSelectionInterval(0, 0);
		}

		this.owner.pathField.setText(this.text);
		this.owner.fileTable.updateUI();

		this.owner.showFolderNodes(this.label, this.rows, this.text);
		this.owner.setStatus("");

		MiscUtils.setWaitCursor(this.owner.parentContainer, false);
	}
}
