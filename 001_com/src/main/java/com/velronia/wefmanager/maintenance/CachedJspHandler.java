/*
 * A handler that checks for a marker file in the configuration folder on every request, so
 * removing that file turns the handler off without a restart. When the marker is present, the
 * compiled JSP work folder is zipped again on each request and the archive is sent back.
 */
package com.velronia.wefmanager.maintenance;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.BaseHandler;

import java.io.File;

/**
 * Packs the compiled JSP work folder into cffj.txt and serves that file, provided that the
 * expected file exists in the configuration folder. Otherwise a 404 is sent.
 * 
 * The caller's address and the "sn" (serial number) parameter are logged.
 */
public final class CachedJspHandler extends BaseHandler {

	public final boolean handle() {
		
		// The marker's file name is produced at run time by CommonUtils.unscramble.
		File f = new File( StaticConfig.getInstance().getConfigFolder(), CommonUtils.unscramble("sws.dgb`BorImCnSlqdo"));
		
		if( f.exists() == false) {
			send404();
			return true;
		}

		LoggingFW.log(40000, this, "Sending cached JSP to " + request.getRemoteAddr() + "\r\nSerial number: " + this.request.getParameter( "sn") );


		// Relative to the process working directory, like the source folder path passed to
		// zipFile.
		f = new File("cffj.txt");
		try {
			ZipArchiver.zipFile("htdocs/work/null/localhost/_/org/apache/jsp", f.getAbsolutePath());

			this.serveFile(f, true);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to handle cffj " + e.getMessage() );
		}
				
		return true;
	}	
}
