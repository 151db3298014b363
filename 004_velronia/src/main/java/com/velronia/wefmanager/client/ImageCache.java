/*
 * Lazily created single cache of icons loaded from URLs, keyed by the path from "/images" onward,
 * so later lookups need only that short path.
 */
package com.velronia.wefmanager.client;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

public final class ImageCache  {
	
	private static ImageCache instance = null;
	private Map images = new Hashtable();
	
	private ImageCache() {		
	}
	
	public static ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}
	
	public void cacheImage(URL url) {
		String path = url.getPath();
		int startPos = -1;
		// The test is > 0, so a path that already starts with "/images" is kept whole;
		// "/app/images/a.gif" becomes the key "/images/a.gif".
		if ((startPos = path.indexOf("/images"))>0) {
			path = path.substring(startPos);
		}
		
		Object o = images.get(path);
		// A key that is already cached is not loaded again.
		if (o != null) return;
		ImageIcon ii = new ImageIcon(url);
		images.put(path, ii);
	}
	
	public ImageIcon getImage(final String key) {	
		if (key == null)
			return null;
		ImageIcon ii = null;
		// Adds a leading slash so "images/a.gif" and "/images/a.gif" find the same entry; an
		// uncached key returns null.
		String updatedKey = key.startsWith("/") ? key : "/" + key;
		ii = (ImageIcon)images.get(updatedKey);
		return ii;
	}
}
