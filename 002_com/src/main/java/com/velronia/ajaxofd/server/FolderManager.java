package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.ExtensionFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton that lists files, folders and file system roots for the client. Every path listing is
 * checked with the permission manager before the file system is touched.
 */
public class FolderManager {
	private static FolderManager instance = null;
	private PermissionManager permissionManager = new DefaultPermissionManager();

	private FolderManager() {
	}

	public static FolderManager getInstance() {
		if (instance == null) {
			instance = new FolderManager();
		}
		return instance;
	}

	/**
	 * Returns a list of files in 'path'. If 'pattern' is not empty, then only files accepted
	 * by an extension filter built from 'pattern' will be included in the list.
	 * 
	 * @param request
	 * @param path
	 * @param pattern if 'pattern' is blank, then all files are included 
	 * @return null if no permission to access the path or it does not exist
	 */
	public String[] getFileNames(HttpServletRequest request, String path,
			String pattern) {
		// A null path gives a one-element array holding an empty string, not null. Callers can
		// tell it apart from the null returned for a refused or missing path.
		if (path == null) {
			LoggingFW
					.log(30000,
							this,
							"The path value sent from the client is empty. Sending an empty value back.");
			return new String[] { "" };
		}

		// A refusal returns null, just like a path that does not exist.
		if (!permissionManager.isHalaal(request, path))
			return null;

		File dir = new File(path);
		if (dir.exists()) {
			List list = new ArrayList();
			File[] f = null;
			if (pattern != null && pattern.length()>0) {
				ExtensionFileFilter filter = new ExtensionFileFilter();
				filter.setExtension(pattern);
				// Directories may pass the filter, but the isFile check below drops them.
				filter.setMatchDirectories(true);
				f = dir.listFiles(filter);
			} else {
				f = dir.listFiles();
			}
			// listFiles returns null when the path is not a directory or cannot be read. The
			// result is then an empty array.
			if (f != null) {
				for (int i = 0; i < f.length; i++) {
					if (f[i].isFile()) {
						list.add(f[i].getName());
					}
				}
				Collections.sort(list, new FileNameComparator(this));
			}
			return (String[]) list.toArray(new String[] {});
		}
		return null;
	}

	/**
	 * 
	 * @param request
	 * @param path
	 * @return null if no permission to access the path or it does not exist
	 */
	public String[] getFolderNames(HttpServletRequest request, String path) {
		if (path == null) {
			LoggingFW
					.log(30000,
							this,
							"The path value sent from the client is empty. Sending an empty value back.");
			return new String[] { "" };
		}
		
		if (!permissionManager.isHalaal(request, path))
			return null;
		
		File dir = new File(path);
		// exists() is also true for a plain file. listFiles then gives null and an empty array is
		// returned.
		if (dir.exists()) {
			List list = new ArrayList();
			File[] f = dir.listFiles();
			if (f != null) {
				for (int i = 0; i < f.length; i++) {
					if (f[i].isDirectory()) {
						list.add(f[i].getName());
					}
				}
				Collections.sort(list, new FolderNameComparator(this));
			}
			return (String[]) list.toArray(new String[] {});
		}
		return null;
	}

	/**
	 * Returns list of root folders
	 * 
	 * @param request
	 * @return absolute paths of the file system roots
	 */
	public String[] getRootNames(HttpServletRequest request) {
		File[] r = File.listRoots();
		String[] s = new String[r.length];
		for (int i = 0; i < r.length; i++) {
			s[i] = r[i].getAbsolutePath();
		}
		return s;
	}
	
	/**
	 * Replaces the DefaultPermissionManager for both listing methods on the shared instance.
	 */
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
}
