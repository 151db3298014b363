/*
 * Turns a JTree into a drop target for files. The constructor registers the tree as the listener
 * of its own DropTarget, and drop() takes the file list out of the Transferable and passes each
 * file, with the list size and a 1-based position, to the single FileDropListener given at
 * construction. Drags are accepted on entry. A drop without a file list, or one whose data cannot
 * be read, is rejected. A drag gesture recognizer is also installed, but its callback is empty, so
 * no drag starts from the tree.
 */
package com.velronia.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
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

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * A tree which accepts dropped files and passes each of them to a FileDropListener.
 */
public final class FileDropTree extends JTree implements DragGestureListener, DropTargetListener {

    private FileDropListener listener;
    
    private DragSource dragSource;
	
    /**
     * Constructor
     * @param tm TreeModel retreived from the parent
     * @param listener Interested class to receive call back from this class
     */
	public FileDropTree(TreeModel tm, final FileDropListener listener) {
		super(tm);
		
		// The DropTarget attaches itself to this component when it is constructed, so the
		// reference does not need to be kept.
		new DropTarget(this, this);
		
		this.dragSource = DragSource.getDefaultDragSource();
		this.listener = listener;

		DragGestureListener dgl = this;

		this.dragSource.createDefaultDragGestureRecognizer(this, 3, dgl);
	}

	public final void dragEnter(DropTargetDragEvent dtde) {
		// Action 3 is DnDConstants.ACTION_COPY_OR_MOVE, so both copy and move drags are accepted.
		dtde.acceptDrag(3);
	}

	public final void dragExit(DropTargetEvent dte) {
	}

	public final void dragOver(DropTargetDragEvent dtde) {
	}

	public final void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

				// The drop is accepted before the data is fetched. Every listener call finishes
				// before dropComplete(true) reports success, so a slow listener keeps the drop
				// open.
				dtde.acceptDrop(3);
				java.util.List<?> fileList = (java.util.List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				int index = 1;
				
				for (Object o : fileList) {
					// Dropping a.txt and b.txt gives the calls (a.txt, 2, 1) and then (b.txt, 2,
					// 2).
					listener.onFileDropped(((File)o), fileList.size(), index++);
				}

				dtde.getDropTargetContext().dropComplete(true);
			}

			else {
				dtde.rejectDrop();
			}
		} catch (IOException io) {
			io.printStackTrace();
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			dtde.rejectDrop();
		}
	}

	public final void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public final void dragGestureRecognized(DragGestureEvent dge) {
	}
}
