/*
 * Lazily created single store of per-server marker files in a temp subdirectory, one for uploads
 * and one for downloads. Each file records a target URL. The record methods call saveMeta, which
 * writes only when isUpToDate finds no fresh file naming the same target. The clear methods delete
 * the file, which forces the next record to write again.
 */
package com.velronia.wefmanager.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import com.velronia.commons.util.logging.LoggingFW;

public final class TransferMetaStore {
	
	
	private static TransferMetaStore instance = null;
	
	public static TransferMetaStore getInstance() {
		if (instance == null)
			instance = new TransferMetaStore();
		return instance;
	}
	
	private TransferMetaStore() {		
	}
	
	/**
	 * The path is <tmpdir>/SynaManTemp/<serverUrl>.umeta for uploads or .dmeta for downloads, and
	 * the directory is created on first use.
	 */
	private File metaFile(String serverUrl, boolean isUpload) {
		// Ensure that the SynaMan temp directory exists
		File tempDir = new File(System.getProperty("java.io.tmpdir") + "/SynaManTemp");
		if (!tempDir.exists())
			tempDir.mkdirs();
		
		return new File(tempDir, serverUrl + (isUpload ? ".umeta" :".dmeta"));
	}
	
	/**
	 * True only if the file exists, was modified within the last 24 hours, and its serverURL
	 * property equals toServerUrl.
	 */
	public boolean isUpToDate(String serverUrl, String toServerUrl, boolean isUpload) {
		File metaFile = metaFile(serverUrl, isUpload);		
		if (!metaFile.exists())
			return false;
		
		// 86400 * 1000 = 86,400,000 ms, which is 24 hours; an older file counts as stale even when
		// its URL matches.
		if (metaFile.exists() && (metaFile.lastModified() > (System.currentTimeMillis() - (86400 * 1000)))) {
			try {
				Properties prop = new Properties();
				FileInputStream fis = new FileInputStream(metaFile);
				prop.load(fis);
				fis.close();
				String toUrl = prop.getProperty("serverURL");
				if (toUrl != null && toUrl.equals(toServerUrl))
					return true;
			} catch(IOException ioe) {
				// A read failure is logged and treated as not up to date.
				LoggingFW.log(40000, this, "Unable to read meta file.");
			}
		}
		return false;		
	}
	
	public void clearDownloadMeta(String serverUrl) {
		File metaFile = metaFile(serverUrl, false);
		// delete also returns false when no file exists, so clearing a server that has no record
		// logs a message.
		boolean deleted = metaFile.delete();
		if (!deleted)
			LoggingFW.log(40000, this, "Unable to delete download meta file for " + serverUrl);
	}

	public boolean recordDownload(String serverUrl, String toServerUrl) {		
		return saveMeta(serverUrl, toServerUrl, false);
	}
	
	private boolean saveMeta(String serverUrl, String toServerUrl, boolean isUpload) {		
		// Returns false without writing when a fresh file already names this target. A stale or
		// different one is overwritten, which restarts the 24-hour window.
		if (isUpToDate(serverUrl, toServerUrl, isUpload))
			return false;
		File metaFile = metaFile(serverUrl, isUpload);
		Properties prop = new Properties();
		prop.put("serverURL", toServerUrl);
		try {
			FileOutputStream fos = new FileOutputStream(metaFile);
			prop.store(fos, "");
			fos.close();
		} catch(IOException ioe) {
			LoggingFW.log(40000, this, "Unable to save download/upload meta file " + metaFile.getAbsolutePath() + " - " + ioe.getMessage());
		}
		// Reached after any write attempt, so it returns true even when the write failed and was
		// only logged.
		return true;
	}	
	
	public void clearUploadMeta(String serverUrl) {
		File metaFile = metaFile(serverUrl, true);
		boolean deleted = metaFile.delete();
		if (!deleted)
			LoggingFW.log(40000, this, "Unable to delete upload meta file for " + serverUrl);
	}
	
	public boolean recordUpload(String serverUrl, String fromServerUrl) {
		return saveMeta(serverUrl, fromServerUrl, true);
	}
}
