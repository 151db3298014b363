/*
 * Shows a sortable four-column listing of files and folders and acts as its own drop target for
 * files dragged in from outside. A drop that carries a file list is accepted, and each file is
 * passed in order to the FileDropListener given at construction, together with the list size and
 * the file's position. The row accessors read cells back by fixed column index: the name from
 * column 0, the size from column 1 and the type from column 3. Drags out of the table are
 * recognized but start nothing.
 */
package com.velronia.wefmanager.client;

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

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Table of files and folders that also accepts files dragged in from outside and passes each one
 * to the FileDropListener.
 */
public final class FileTable extends com.velronia.dnd.table.SortableTable implements DragGestureListener, DropTargetListener {

	private DragSource dragSource;
	private com.velronia.dnd.FileDropListener uploader;
	
	public FileTable(com.velronia.dnd.FileDropListener uploader) {
		super(new ArrayList(5));

		// Makes this table both the drop component and its listener, so the drag and drop
		// callbacks below fire for drops onto it.
		new DropTarget(this, this);
		dragSource = DragSource.getDefaultDragSource();
		
		// getFileName, getFileSize and isFolder read columns 0, 1 and 3 by these indices, so
		// reordering the addColumn calls changes what they return.
		tableModel.addColumn("File/Folder");	// 0
		tableModel.addColumn("Size (bytes)");	// 1
		tableModel.addColumn("Last modified on");// 2
		tableModel.addColumn("Type");		// 3
		setColumnWidths(new int[]{160, 120, 120, 50}, false);
		setRenderer(new TableIconRenderer());
		installHeaderListener();
		this.uploader = uploader;
		// dragGestureRecognized is empty, so a recognized drag gesture starts no drag.
		dragSource.createDefaultDragGestureRecognizer(
				this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}
	
	public final void dragEnter(DropTargetDragEvent dtde) {
       // Every drag is accepted on entry; the flavor is checked only in drop.
       dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
   	}	
	
	public final void dragExit(DropTargetEvent dte) {}	
	public final void dragGestureRecognized(DragGestureEvent dge) {}
	public final void dragOver(DropTargetDragEvent dtde) {}

	public final void drop(DropTargetDropEvent dtde) {
	
	    try {
	        Transferable transferable = dtde.getTransferable();
	        // Position is counted from 1, so dropping three files calls the listener with (first,
	        // 3, 1), (second, 3, 2) and (third, 3, 3).
	        if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
	            java.util.List list = (java.util.List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
	            int count = 0;
	            for (Iterator i = list.iterator(); i.hasNext();) {
	            	File file = (File)i.next();
	            	uploader.onFileDropped(file, list.size(), ++count);
	            	}
	            // Completion is signalled only after the listener has returned for every file.
	            dtde.getDropTargetContext().dropComplete(true);
	        }
	        else {
	            dtde.rejectDrop();
	           }
	    	}
	    catch (IOException io) {
	    		io.printStackTrace();
	    		dtde.rejectDrop();
	    		}
	    catch (UnsupportedFlavorException ufe) {
	    	ufe.printStackTrace();
	    	dtde.rejectDrop();
	    	}
	    }
	
	public final void dropActionChanged(DropTargetDragEvent dtde) {}
	
	
	/** 
	 * @param row Index of the row
	 * @return Name of the file at the specified row
	 */
	public final String getFileName(int row) {
		// Column 0 holds an ImageLabel; an empty cell yields an empty name.
		ImageLabel cell = (ImageLabel)getValueAt(row, 0);
		if (cell == null) return "";
		return cell.getLabel();
		}
	
	/** 
	 * @param row Index of the row
	 * @return Size of the file at the specified row. -1 if the size cannot be parsed
	 */
	public final long getFileSize(int row) {
		String size = (String)getValueAt(row, 1);		
		// Missing, blank or "n/a" sizes return 0, not -1; only text that the default-locale
		// NumberFormat cannot parse gives -1.
		if (size == null || size.equalsIgnoreCase("n/a") || size.equals("")) return 0;
	
		try {
			// Uses the default locale's grouping, so "1,024" gives 1024 in an English locale; a
			// fractional value is cut to its whole part.
			return NumberFormat.getInstance().parse(size).longValue();
			}
		catch (ParseException pe) {
			LoggingFW.log(40000, this,
			"Unable to parse file size: " + size);
			return -1;
			}
		}
	
	public final boolean isFolder(int row) {
		// Only the exact, case-sensitive text Folder marks a folder; null or any other type gives
		// false.
		String type = (String)getValueAt(row, 3);
		if (type == null) return false;
		if (type.equals("Folder")) return true;
		return false;
	}	
	}
