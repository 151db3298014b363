/*
 * Builds fixed comma-separated timing text in which every field is a null or zero literal.
 * toString puts three such fields in front of describeTiming's text.
 */
package com.velronia.logging;

import java.io.Serializable;

public final class PerformanceEntry implements Serializable
{
	private static String lastLabel=null;

	public final String describeTiming() {
		if (0L == -1L) {
			return new StringBuffer().append("ENTER, ").append((String) null)
					.append(", ").append(0).append(", ").append(0).append(", ")
					.append(0).append(", ").append((String) null).append(", ")
					.append((String) null).toString();
		} else {
			// The test 0L == -1L is always false, so this branch always runs and returns "EXIT ,
			// null, 0, 0, 0, null, null", because StringBuffer writes a null String as "null".
			return new StringBuffer().append("EXIT , ").append((String) null)
					.append(", ").append(0).append(", ").append(0).append(", ")
					.append(0L == -1L ? -1L
							: 0L).append(", ").append((String) null)
					.append(", ").append((String) null).toString();
		}
	}

	public final String toString() {
		// The whole result is always "null, 0, 0, EXIT , null, 0, 0, 0, null, null".
		return new StringBuffer().append((Object) null).append(", ").append(0)
				.append(", ").append(0).append(", ").append(describeTiming())
				.toString();
	}
}
