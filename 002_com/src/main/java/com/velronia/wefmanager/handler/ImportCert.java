/*
 * Accepts an uploaded certificate for the web server. With st=save it stores the upload as
 * synaman.pfx in the web root's sslCert folder, records its password and a PKCS12 keystore type in
 * server.properties, and then shows either a success page or the collected error text. Any other
 * request shows the upload form.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.upload.UploadedFile;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ImportCert extends FileUpload
{
	@Override
	public boolean handle()
	{
		// Users at level 2 or above also get the configuration tab on the resulting page.
		if( worker.getUserLevel() >= 2 )
		{
			request.setAttribute("includeConfTab", "true");
		}
		
		String task = request.getParameter("st");
		if( task != null && task.equalsIgnoreCase("save") )
		{
			String certDir = StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/";
    		List<UploadedFile> receivedFiles;
    		StringBuffer sb = new StringBuffer();
    		Map<String, String> params = new HashMap<String, String>(3);
			// The folder is created first so the upload has a place to land.
			new File(certDir).mkdirs();
			
			// certPass is later read from params, which is passed only to this call; only the
			// first received file is used.
			if( (receivedFiles = uploadFiles(request, "dnload", "", certDir, params)).size() > 0)
			{
				File downloadedFile = new File((receivedFiles.get(0)).getFilePath());
				File targetFile = new File(certDir, "synaman.pfx");
				if(downloadedFile.renameTo(targetFile) == false)
				{
					LoggingFW.log(40000, this, "Unable to rename downloaded file to synaman.pfx");
					sb.append("Unable to rename downloaded certficate to synaman.pfx");
				}
			}
			else
			{
				sb.append("Unable to upload file.");
			}
		
			// The password is saved only when the upload and rename both succeeded. A null result
			// means success, so sb stays empty and the success page is chosen.
			String p = sb.length() == 0 ? saveCertPassword(params.get("certPass")) : null;
			if( p != null )
			{
				sb.append(p);
			}
			
			if( sb.length() == 0 )
			{
				dispatchToJsp("ImportCertSuccess.jsp");
			}
			else
			{
				displayError("Error", sb.toString());
			}
		}
		else
		{
			dispatchToJsp("ImportCert.jsp");
		}
		return true;
	}

	/**
	 * Set variables in server.properties file.
	 * 		KeystoreTypeForTC
	 * 		SSLCertificatePassword
	 * @param passWord
	 * @return null on success, otherwise an error message
	 */
	private static String saveCertPassword(String passWord)
	{
		try
		{		
			File f = new File(StaticConfig.getInstance().getConfigFolder() + "server.properties");
			Properties p = new Properties();
			// If the file is missing, saving starts from empty properties; existing keys are kept
			// when the file is present, and the file is created otherwise.
			if( f.exists() )
			{
				FileInputStream fis = new FileInputStream(f);			
				p.load(fis);
				fis.close();
			}
			p.setProperty("KeystoreTypeForTC", "PKCS12");
			p.setProperty("SSLCertificatePassword", passWord);
			
			// The whole property set is rewritten, replacing the file's previous contents.
			OutputStream fos = new FileOutputStream(f);       
	        p.store(fos,"");
	        fos.close();        
		}
		catch( FileNotFoundException fnfe)
		{
			return "Error: server.properties file could not be opened for reading. " + fnfe.getMessage();
		}
		catch (IOException e)
		{
			return "Error occurred while loading values from server.properties file.";
		}
		return null;
	}

}
