/*
 * Orders table rows for Arrays.sort. When the first argument is a row Vector, the cells of both
 * rows at the fixed column index are compared with the table's compareValues. Two plain Strings
 * are compared directly, and any other pair counts as equal.
 */
package com.velronia.dnd.table;

import java.util.Comparator;
import java.util.Vector;

/**
 * Compares the rows of a SortableTable by one column
 * @see SortableTable
 */
final class ColumnComparator implements Comparator {

	private final int column;
	private SortableTable table;

	ColumnComparator(SortableTable table, int column) {
		this.table = table;
		this.column = column;
	}

	public final int compare(Object obj, Object obj1) {
		int result = 0;

		if (obj instanceof Vector) {
			result = table.compareValues(((Vector) obj).get(column), ((Vector) obj1).get(column));

		} else if ((obj instanceof String) && (obj1 instanceof String)) {
			
			    result = ((String) obj).compareTo((String) obj1);
		}

		return result;
	}
}
