/*
 * Maps a numeric folder type to a mail folder path and creates that folder on request, through a
 * singleton that is built lazily. Each path comes from AppConfig, and falls back to a fixed
 * subfolder name appended to the StaticConfig data folder. createFolder asks getFolderPath for the
 * path and does nothing when the type is unknown.
 */
package com.velronia.wefmanager.util;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

/** Resolves and creates folders used for mail.
 */
public final class MailFolders {
	private static MailFolders instance = null;
	
	private MailFolders () {
		
	}

	// Creates the folder of the given type
	public final void createFolder (int folderType) {
		String folder = getFolderPath (folderType);
		// An unknown type gives an empty path, which this check turns into a no-op instead of
		// creating a folder relative to the working directory.
		if (folder.length () > 0) {
			File file = new File (folder);
			if (file.exists () == false) {
				// mkdirs also creates any missing parent folders.
				file.mkdirs ();
			}
		}
	}

	public static MailFolders getInstance () {
		if (instance == null) {
			instance = new MailFolders ();
		}
		return instance;
	}
	
	/*
	 * folderType 1 is the SMTP attachment repository, 2 the outbound mail queue.
	 * Any other value gives an empty string.
	 */
	public static final String F_ATT_REPOSITORY_FOR_SMTP	= "AttachmentRepositoryForSmtp";
	public static final String F_OUTBOUND_QUEUE				= "OutboundMailQueue";
	
	public static String getFolderPath (int folderType) {		
		if (folderType == 1) {
			// The default joins the data folder string and the subfolder name with no separator,
			// so the data folder value must already end with one for the default to land inside
			// it.
			String folder = AppConfig.getInstance().getStringValue (F_ATT_REPOSITORY_FOR_SMTP, 
					new StringBuilder(String.valueOf(StaticConfig.getInstance().getDataFolder())).append("AttRepForSmtp").toString());
			return folder;
			
		} else if (folderType == 2) {
			return AppConfig.getInstance().getStringValue (F_OUTBOUND_QUEUE, 
					new StringBuilder(String.valueOf(StaticConfig.getInstance().getDataFolder())).append("OutboundMailQueue").toString());
		}
		
		return "";
	}
}
