/*
 * A mutable pair of match offsets, both -1 until set.
 */
package com.velronia.commons.util.regex;

/**
 * The start and end position of a match in a text; -1 while unset.
 */
public final class MatchRange {
	private int start = -1;
	private int end = -1;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * True once both ends are set.
	 */
	public boolean isComplete() {
		// end may equal start, so an empty match at 4,4 is complete, while 5,3 or an unset start
		// is not.
		return start >= 0 && end >= start;
	}
}
