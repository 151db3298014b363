/*
 * Sorts a SortableTable when its header is double-clicked. The x position of the click gives the
 * view column, which is converted to the model index that the row vectors use before sortByColumn
 * is called. Single clicks, and clicks with no column under them (-1), are ignored.
 */
package com.velronia.dnd.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * Used to sort the columns by a double click on the column header.
 * 
 * @see SortableTable
 */
final class HeaderClickListener extends MouseAdapter {

	private SortableTable table;
	
	HeaderClickListener(SortableTable table) {
		this.table = table;
	}

	public final void mouseClicked(MouseEvent event) {
		
		TableColumnModel colModel = table.getColumnModel();
		int index = colModel.getColumnIndexAtX(event.getX());
		int iModelIndex = table.convertColumnIndexToModel(index);
		
		if ((event.getClickCount() == 2) && (iModelIndex != -1)) {
			event.getModifiers();
			
			table.sortByColumn(iModelIndex);
		}
		return ;
 	}
}
