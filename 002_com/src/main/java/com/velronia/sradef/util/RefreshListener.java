/*
 * A single refresh callback with no arguments or result.
 */
package com.velronia.sradef.util;

/**
 * Something that refreshes its cached data on request.
 */
public interface RefreshListener {
	void refresh();
}
