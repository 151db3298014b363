/*
 * Decides which entries of a directory may be zipped: rejects "." and "..", and leaves every other
 * name, including null, to DefaultFileManagerServer.isFileAllowedToBeZipped.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.io.FilenameFilter;

final class ZipEntryFilenameFilter implements FilenameFilter
{
	private DefaultFileManagerServer fileManager = null;
	
	ZipEntryFilenameFilter( DefaultFileManagerServer fileManager)
	{
		this.fileManager = fileManager;
	}
	
	@Override
	public final boolean accept(File dir, String name)
	{
		if( name != null && (name.equals(".") || name.equals("..")))
			return false;
		return fileManager.isFileAllowedToBeZipped(dir, name);
	}
}
