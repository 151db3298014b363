/*
 * Shows files and folders in a sortable four-column table and passes files dragged onto it to a
 * listener. The constructor adds the columns, registers the table as a drop target and drag
 * gesture listener, and stores the listener. drop() reads the dropped file list and reports each
 * file to the listener. The row accessors read cells back by column position, so they depend on
 * the column order set in the constructor.
 */
package com.velronia.wefmanager.client;

import com.velronia.dnd.FileDropListener;
import com.velronia.dnd.table.SortableTable;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileDropTable extends SortableTable implements DragGestureListener, DropTargetListener
{
	private DragSource dragSource;
	/**
	 * Receives every dropped file. It is set once in the constructor and used by drop().
	 */
	private FileDropListener fileHandler;

	public FileDropTable(FileDropListener listener)
	{
		super(new ArrayList<Object>(5));

		// table is a drag and drop target, implements DropTargetListener
		@SuppressWarnings("unused") // DropTarget installs itself
		DropTarget dt = new DropTarget(this, this);
			
		// Create the default drag source
		dragSource = DragSource.getDefaultDragSource();
		tableModel.addColumn("File/Folder");
		tableModel.addColumn("Size (bytes)");
		tableModel.addColumn("Last modified on");
		tableModel.addColumn("Type");

		// The widths follow the column order added above: name, size, date, type.
		int widths[] = {160, 120, 120, 50};
		setColumnWidths(widths, false);
		
		setRenderer(new TableIconRenderer());
				
   		installHeaderListener();
		fileHandler = listener;
	 
		// register this table as drag gesture listener for copy and move actions
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);
	}
	
	/**
	* Accepts copy or move drags entering this table.
	*/
	public final void dragEnter(DropTargetDragEvent dtde) {
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	public final void dragExit(DropTargetEvent dte) {}

	public final void dragGestureRecognized(DragGestureEvent dge) { }

	public final void dragOver(DropTargetDragEvent dtde) {}

	public final void drop(DropTargetDropEvent dtde) 
	{
		try 
		{
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// The drop is accepted before the transfer data is read.
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator iterator = fileList.iterator();
				// The index is 1-based. Dropping three files gives the calls (f1, 3, 1), (f2, 3,
				// 2) and (f3, 3, 3), so the listener can tell which file is the last.
				int i=1;
				while (iterator.hasNext())
				{
					File file = (File) iterator.next();
					fileHandler.onFileDropped(file, fileList.size(), i++);
				}
				dtde.getDropTargetContext().dropComplete(true);
			} 
			else 
			{
				dtde.rejectDrop();
			}
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			dtde.rejectDrop();
		} 
		catch (UnsupportedFlavorException ufe) 
		{
			ufe.printStackTrace();
			dtde.rejectDrop();
		}
	}
	
	public final void dropActionChanged(DropTargetDragEvent arg0) {}
	
	public final String getFileName(int row)
	{
		// Column 0 holds an ImageLabel rather than a String, and an empty cell yields "".
		ImageLabel label = (ImageLabel) getValueAt(row, 0);
		if (label == null) return "";
		return label.getLabel();
	}
	
	public final long getFileSize(int row)
	{
		String size = (String) getValueAt(row, 1);
		// A null, empty or "n/a" size counts as 0, while text that cannot be parsed returns -1.
		// NumberFormat uses the default locale, so "1,024" parses to 1024 in an English locale.
		if (size == null || size.equalsIgnoreCase("n/a") || size.equals(""))
			return 0;
		else
			try {
				return NumberFormat.getInstance().parse(size).longValue();
			} catch (ParseException e) {
				LoggingFW.log(40000, this, "Unable to parse file size: " + size );
				return -1;
			}
	}

	public final boolean isFolder(int row)
	{
		// Only the exact text "Folder" in the Type column marks a folder.
		String cell = (String) getValueAt(row, 3);
		if (cell != null && cell.equals("Folder")) return true;
		return false;
	}
}
