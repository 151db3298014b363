/*
 * Builds a read-only JTable over a DefaultTableModel and keeps that model's row and column-name
 * Vectors, so a sort can reorder the row Vector in place. The constructor creates the model and
 * adds the given column names. installHeaderListener must be called for double-click sorting to
 * work. After that, HeaderClickListener calls sortByColumn, which sorts the rows with
 * ColumnComparator and compareValues, marks the sorted header with an arrow and refreshes the UI.
 * While the striped flag is set, every cell uses one StripedCellRenderer created on first use.
 */
package com.velronia.dnd.table;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.velronia.dnd.renderer.StripedCellRenderer;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * <pre>
 * This is the customized JTable. When parent gives this JTable the list of columns headers, this class performs following:
 * 1. Adds the ability to sort the columns by a simple double click on the column header. (HeaderClickListener)
 * 2. Uses striped cell renderer to allow the cells to have their own background color
 * 3. Sets initial column widths 
 * 4. Prevents editing of any of the cells in the table
 * 
 * (Subclass of JTable)
 * </pre>
 * 
 * @see HeaderClickListener for sorting logic
 * @see StripedCellRenderer for cell-colorfying logic
 * 
 */
public class SortableTable extends JTable    {

	private Color evenRowColor = new Color (221, 221, 255) , selectionColor; 
	private boolean sorted = false ;
	
	private StripedCellRenderer renderer = null ;
	private boolean useStripedRenderer = true ;
	/**
	 * This Vector is passed to the DefaultTableModel as its data vector. clearRows and
	 * sortByColumn change this Vector directly instead of going through the model.
	 */
	private Vector rows;
	private Vector columnNames;
	protected DefaultTableModel tableModel;

	
	protected SortableTable( ArrayList a_columns) {
	
    	// colors used for the table cell foreground colors
    	Color oddRowColor = Color.white;
    	
    	// The selection color is read only when the striped renderer is first created.
    	selectionColor = new Color(170, 170, 225);		
		initColumns(a_columns);		
	}
	
	public final void addEmptyRow() {
		// The new row is an array of nulls, one per column, and compareValues sorts these null
		// cells after any value.
		String [] pTemp = new String[getColumnCount()];
		tableModel.addRow(pTemp);
	}
	
	public final void clearRows() {
		rows.clear();
		// The rows are removed straight from the data Vector, so the model is told about it
		// afterwards through fireTableDataChanged.
		tableModel.fireTableDataChanged();
		invalidate();			
	}

	
	/**
	 * Compares two cell values as strings; null values sort last.
	 * 
	 * @param value1 Object containing value of a row
	 * @param value2 Object containing value of a row
	 * @return int 0 means both objects are of equal value or are not strings, negative number means value2 is greater, positive number means value1 is greater
	 */
	protected final int compareValues(Object value1, Object value2) {
		
		// Nulls sort last: null against "a" gives 1, "a" against null gives -1, and two nulls give
		// 0. Non-null values that are not both Strings are logged and treated as equal, and the
		// stable sort then keeps their order.
		if (value1 == null && value2 == null)
			return 0;
		
		if (value1 == null)
			return 1;
		
		if (value2 == null)
			return -1;
		
		try {
			return ((String) value1).compareTo((String) value2);
		} catch (ClassCastException cce) {
			LoggingFW.log(40000, this, "The objects being compared are not string");
		}
		return 0;
	}
	
    public boolean isCellEditable(int row, int col) {
        return false;
    }	
	
	/*
	 * Sets the preferred width of the first four columns; overrideResize is not used
	 */
	protected final void setColumnWidths(int widths[], boolean overrideResize) {
		
			// loop through the columns and set the widths
			for (int columnIndex = 0; columnIndex < getColumnModel().getColumnCount() && columnIndex < 4 ; columnIndex++) {
				// Only the first four columns at most are sized, so widths needs at least
				// min(columnCount, 4) entries. A shorter array throws
				// ArrayIndexOutOfBoundsException.
				TableColumn col = getColumnModel().getColumn(columnIndex);
				col.setPreferredWidth(widths[columnIndex]);
			}

	}
	
	
    public void editingStopped(ChangeEvent changeEvent) {

    	super.editingStopped(changeEvent);
    }
	
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // The renderer is built on the first request and reused for every cell; setRenderer can
        // replace it.
        if(useStripedRenderer)
        {
          if(renderer==null)
            renderer = new StripedCellRenderer(evenRowColor, Color.white, selectionColor);;
          return renderer;
        }
        else
          return super.getCellRenderer(row, column);
    }
    
    protected final void setRenderer(StripedCellRenderer sct)
    {
    	renderer = sct;
    }
    
	
	
	/**
	 * Initializing header click processing
	 */
	protected final void installHeaderListener()
	{
		MouseListener mouseListenerClk = new HeaderClickListener(this);
		
		JTableHeader h;
		(h = getTableHeader()).addMouseListener(mouseListenerClk);
	}
	
    /**
     * Sorting helper. Constructs and dumps the data to an array which is then sorted and the copied back into the table.
     * @param i integer column index
     */
    protected final void sortByColumn(int i)
    {
        // The sort works on a copy and then refills the same Vector, so the model keeps its rows
        // object. Arrays.sort on objects is stable, so rows with equal cells keep their order.
        Object foo[] = rows.toArray();
        Arrays.sort(foo, new ColumnComparator(this , i));
        
        rows.clear();
        rows.addAll(Arrays.asList(foo));
        
        // Header text is rebuilt from the model names each time, so the arrow moves to the newly
        // sorted column instead of piling up. For example, sorting column 1 of Name and Size gives
        // "Name" and "Size ↓".
        for (int j = 0; j < getColumnCount(); j++)
        {
            String colName = tableModel.getColumnName(j);
            if (j == i)
                getColumnModel().getColumn(j).setHeaderValue(colName + " ↓");
            else
                getColumnModel().getColumn(j).setHeaderValue(colName);
        }
        
        // updateUI reinstalls the UI delegates, which shows the reordered rows and the new header
        // labels.
        updateUI();
    }
		
	private void initColumns(  ArrayList a_columns) {
		
        rows = new Vector();   
        columnNames = new Vector();
        new HashSet(11);

	    // The model is created with empty Vectors first, so a null column list still leaves a
	    // usable model with no columns.
	    tableModel = new DefaultTableModel(rows, columnNames);
   		setModel(tableModel);

		if(a_columns == null)
			return;
		
		for(int i =0; i < a_columns.size(); i++)
			tableModel.addColumn((String)a_columns.get(i));
	}
	
}
