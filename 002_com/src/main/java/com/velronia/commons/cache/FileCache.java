package com.velronia.commons.cache;

import com.velronia.commons.util.ByteEncoder;
import com.velronia.commons.util.CommonUtils;

import java.io.File;

/**
 * Stateless singleton. Each call names the cache directory to use.
 */
public final class FileCache {

	private static FileCache instance = null;
	
	public static FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;	
	}
	
	private FileCache() {
	}
	
	/**
	 * Returns the cache file for 'file' inside the cache directory.
	 * 
	 * @param cSubDir
	 *            cache directory represented by a {@linkplain File} object
	 * @param file
	 *            original file
	 * @return cache file
	 */
	private static File getCacheFile(File cSubDir, File file) {
		String path = file.getAbsolutePath();
		String encodedPath = ByteEncoder.toText(ByteEncoder.encode(path.getBytes()));

		// encoded path, hash code of the path and the file name
		encodedPath = encodedPath + "_" + file.getAbsolutePath().hashCode()
				+ "_" + file.getName();

		File cacheFile = new File(cSubDir, encodedPath + ".xml");
		return cacheFile;
	}	

	
	/**
	 * 
	 * @param dir
	 *            {@linkplain File} object representing the cache directory
	 * @param file
	 *            original file
	 * @return {@linkplain CacheEntry} object, or null if the cache file does
	 *         not exist or could not be loaded
	 */

	public final CacheEntry load(File dir, File file) {
		// Null when there is no cache file or it cannot be loaded.
		File cacheFile = getCacheFile(dir, file);
		if (!cacheFile.exists()) {
			return null;
		}
		CacheEntry ce = new CacheEntry();
		boolean isLoaded = ce.load(cacheFile);
		if (isLoaded) {
			return ce;
		}
		return null;
	}

	/**
	 * Save the converted text along with the 'ID' string. If the text is blank
	 * or null, the file is deleted from the cache folder. If the entry exists
	 * in the cache, then the record gets updated
	 * 
	 * @param cacheDir
	 * @param file
	 * @param text
	 * @param ID
	 */
	public final void save(File cacheDir, File file, String text, String ID) {
		
		// Text that is blank after trimming removes the entry instead of storing empty text.
		if (text == null || CommonUtils.trim(text, false).length() == 0) {
			// blank text: the cached file is removed
			File cacheFile = getCacheFile(cacheDir, file);		
			cacheFile.delete(); // delete the file even if it doesn't exist
			return;
		}

		// An existing entry is loaded first, so only id and text are replaced. A missing or
		// unreadable entry starts fresh.
		CacheEntry ce = load(cacheDir, file);
		if (ce == null) {
			ce = new CacheEntry();
		}
		ce.setId(ID);
		ce.setText(text);
		File cacheFile = getCacheFile(cacheDir, file);
		ce.save(cacheFile);		
	}	
}
