package com.velronia.commons.fileupload;

import java.util.List;

/**
 * Holds one single entry of the cache.
 */
 final class CacheEntry {
	List	keys;
	String	path;
	long	createdAt;	// In millis
	
	CacheEntry(UploadRegistry registry, List keys, String path) {
		this.keys	=	keys;
		this.path	=	path;
		// Epoch milliseconds. takeCached drops entries older than 24 hours.
		this.createdAt = System.currentTimeMillis();
	}
}
