/*
 * Resolves folder paths for mail-related storage. A numeric purpose selects a configured folder,
 * and when that setting is absent the path falls back to a fixed subfolder of the data folder.
 */
package com.velronia.wefmanager.util;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

/**
 * Helper class which has a list of several paths used to store various mail related objects such as attachments.
 */

public final class MailStoragePaths {

	private static MailStoragePaths instance=null; 
	
	private MailStoragePaths(){
		
	}
	/**
	 * Creates the instance lazily, without locking. The class holds no state, and getFolderPath is
	 * static, so no instance is needed to resolve a path.
	 */
	final public static MailStoragePaths getInstance(){
		if (instance == null){
			instance = new MailStoragePaths();  
		}
		return instance; 
	}
	/**
	 * @param purpose 1 for the SMTP attachment repository, 2 for the outbound mail queue
	 */
	final public static String getFolderPath( int purpose ){
		if (purpose == 1 ){
			return AppConfig.getInstance().getStringValue( "AttachmentRepositoryForSmtp", StaticConfig.getInstance().getDataFolder() + "AttRepForSmtp" );  
		}else if (purpose == 2){
			return AppConfig.getInstance().getStringValue( "OutboundMailQueue", StaticConfig.getInstance().getDataFolder() + "OutboundMailQueue" );  
		}
		// Any purpose other than 1 or 2 lands here, so callers get an empty path rather than an
		// exception.
		return "";
	}
}
