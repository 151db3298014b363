/*
 * Holds a folder name whose string form is its display name, with one special token mapped to
 * "Home Folder".
 */
package com.velronia.wefmanager.client;

/**
 * Folder name whose string form is its display name.
 */
public final class FolderName {
	
	private String name;
	
	public static String toDisplayName(String synamanName) {
		// Only an exact, case-sensitive match is mapped; null and every other name come back
		// unchanged.
		if ((synamanName != null) && (synamanName.equals("SYNAMAN_USER_HOME")))
			 return "Home Folder" ;
		return synamanName;				
	}
	
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String toString() {
		return toDisplayName(name);
	}
}
