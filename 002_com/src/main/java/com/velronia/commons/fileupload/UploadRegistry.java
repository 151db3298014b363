package com.velronia.commons.fileupload;

import com.velronia.commons.util.CommonUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Process-wide registry of uploads and of cached file paths, keyed by file name.
 */
public final class UploadRegistry {
	private List uploads;
	private List ignoredNames;
	private static UploadRegistry instance = null;
	private Hashtable cacheEntries;
	
	/**
	 * The instance is created lazily on first use.
	 */
	public static UploadRegistry getInstance() {
		if(UploadRegistry.instance == null ) {
			UploadRegistry.instance = new UploadRegistry();
		}
		return UploadRegistry.instance;
	}
	
	private UploadRegistry() {
		this.ignoredNames	=	new Vector();
		this.uploads		=	new Vector();
		this.cacheEntries	=	new Hashtable();
	}
	/**
	 * Marks the first in-progress upload with the given file and field name as claimed.
	 */
	public final boolean claim(String fileName, String fieldName) {		
		// Only uploads still in progress can match. Finished uploads with the same names are
		// passed over.
		for(int i=0; i<uploads.size();i++) {
			if (	((UploadProgress) uploads.get(i)).isInProgress() 
					&& 
					( (UploadProgress) uploads.get(i)).getFileName().equals(fileName)
					&& 
					( (UploadProgress) uploads.get(i)).getFieldName().equals(fieldName)
			) { 
				((UploadProgress) uploads.get(i)).setClaimed(true);
				return true;
			}
		}
		return false;
	}

	public final void addUpload(UploadProgress progress) {
		this.uploads.add(progress);		
	}
	
	/**
	 * Removes expired cache entries, then removes the entry for the file name and returns its path
	 * if the key is one of the entry's keys.
	 */
	public final String takeCached(String fileName, String key, boolean delete) {
		
		// Drop expired entries first
		@SuppressWarnings("unchecked")
		Enumeration<String> en 	= this.cacheEntries.keys();
		// Entries older than 24 hours are collected first and removed afterwards, so the table is
		// not changed while its keys are enumerated.
		List keys = new ArrayList();
		while(en.hasMoreElements()) {
			String fName = en.nextElement();
			CacheEntry ce = (CacheEntry) this.cacheEntries.get(fName);
			if(ce.createdAt < CommonUtils.millisHoursAgo(24)) {
				keys.add(fName);
			}
		}
		for(int i=0; i<keys.size(); i++) {
			Object x = keys.get(i);
			this.cacheEntries.remove(x);
		}
		CacheEntry cache = (CacheEntry) this.cacheEntries.get(fileName);
		if (cache != null) {
			// The entry is removed even when the key does not match, so a path can be taken at
			// most once and a wrong key discards it.
			this.cacheEntries.remove(fileName);
			List keys0 = cache.keys;
			if(keys0.contains(key)) {
				return cache.path;
			} else {
				return null;
			}
		}
		return null;
	}

	public final UploadProgress findUpload(String fileName) {
		for(int i=0; i<uploads.size();i++ ) {
			if (((UploadProgress) uploads.get(i)).isInProgress() && 
				( (UploadProgress) uploads.get(i)).getFileName().equals(fileName)
			) {
				return (UploadProgress) uploads.get(i);
			}
		}
		return null;
	}

	/**
	 * Removes all uploads with the given file name and drops the name from the ignored names.
	 */
	public final void removeUpload(String fileName) {
		int s = uploads.size();
		// Walks backwards so removing an element does not shift the indexes still to be visited.
		for(int i=s-1;i>=0;i--) {
			UploadProgress progress = (UploadProgress) this.uploads.get(i);
			if(progress.getFileName().equals(fileName)) {
				this.uploads.remove(i);
			}
		}
		// Removes only the first occurrence if the name was ignored more than once.
		this.ignoredNames.remove(fileName);
	}
	
	public final void ignoreName(String fileName) {
		ignoredNames.add(fileName);
	}
	
	/**
	 * Stores the path under the file name, together with the keys that may later take it.
	 */
	public final void storeCacheEntry(String fileName, List duplicateFileNames, String path) {
		CacheEntry cache = new CacheEntry(this, duplicateFileNames, path);
		// Any existing entry under the same file name is replaced, and its age starts again.
		this.cacheEntries.put(fileName, cache);
	}
	
}
