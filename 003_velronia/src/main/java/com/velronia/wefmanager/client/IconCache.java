/*
 * Lazily created shared store of ImageIcons keyed by the URL path cut to begin at "/images", so
 * getIcon takes paths like "/images/stop.gif" and returns null until loadIcon has stored that
 * path.
 */
package com.velronia.wefmanager.client;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconCache {

	private static IconCache instance = null;
	private Map iconCache;
	
	private IconCache() {
		iconCache = new Hashtable();
		}
	
	public static IconCache getInstance() {
		if (instance == null) instance = new IconCache();
		return instance;
		}	
	
	public final void loadIcon(URL url) {
		if (url == null) return;		
		String path = url.getPath();
		int pos = -1;
		
		// Cut only when /images is not already first, e.g. /app/images/stop.gif becomes
		// /images/stop.gif.
		if ((pos = path.indexOf("/images")) > 0) {
			path = path.substring(pos);
			}
			
		if (iconCache.get(path) == null) {
			ImageIcon icon = new ImageIcon(url);
			iconCache.put(path, icon);
			}
		}
	
	public final Icon getIcon(String path) {
		return (Icon)iconCache.get(path);
		}
	}
