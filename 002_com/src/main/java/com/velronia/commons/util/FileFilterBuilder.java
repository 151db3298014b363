package com.velronia.commons.util;

import java.util.List;

/**
 * Builds a file name matcher from an expression: a file name or wildcard patterns separated by
 * commas or semicolons, e.g. "*.txt;report?.doc".
 */
public final class FileFilterBuilder {
	/** Flag: names match without regard to case. */
	public static final int IGNORE_CASE = 1;

	/**
	 * Splits the expression into patterns and wraps them in a FileNameMatcher. The flag is
	 * inverted: with IGNORE_CASE set, caseSensitive is false, and with flags 0 the match is
	 * case-sensitive.
	 */
	public FileNameMatcher build(String expression, int flags) {
		List patterns = CommonUtils.splitList(expression);
		return new FileNameMatcher((String[]) patterns.toArray(new String[patterns.size()]), (flags & IGNORE_CASE) == 0);
	}
}
