/*
 * Holds the trigger rules read from Triggers.dat in the config folder and runs them when
 * DownloadTracker reports an event. The single instance loads the file and registers itself with
 * the tracker while it is being constructed, so getInstance must be called before any event can
 * reach handleTrigger. addTrigger changes only the in-memory list until saveTriggers rewrites the
 * file.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.tracker.DownloadTracker;
import com.velronia.wefmanager.tracker.TriggerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class TriggerManager implements TriggerHandler {
	private static TriggerManager instance = null;
	
	/**
	 * Rules in file order, each a TriggerRule; filled by loadTriggers and addTrigger, read by
	 * fireTriggers and saveTriggers.
	 */
	private List triggers = new ArrayList();
	
	public static TriggerManager getInstance() {
		if (instance == null) {
			instance = new TriggerManager();
		}
		return instance;
	}
	
	private TriggerManager() {

		loadTriggers();
		
		DownloadTracker.getInstance().addTriggerHandler(this);
	}
	
	private static File configFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), "Triggers.dat");
	}
	
	public final List getTriggers() {
		// Returns the live list, so changes made by callers affect which rules fire and what
		// saveTriggers writes.
		return this.triggers;
	}
	
	/**
	 * From DownloadTracker
	 */
	@Override
	public final void handleTrigger(HttpServletRequest hsr, List al, int altType, String userID, String parameter) {
		LoggingFW.log(10000, "Trigger.trigMgr", "About to handle trigger for userID: " + userID + ", File: " + CommonUtils.listToString(al));
		LicenseManager licenseManager = new LicenseManager();
		int lic = licenseManager.getLicenseStatus();
		// Enterprise edition only
		if (lic < 3) {
			LoggingFW.log(10000, "Trigger.trigMgr", "Triggers are only allowed in the Enterprise edition");
			return;
		}
		
		// The event codes are swapped: altType 1 fires rules with status 2 and altType 2 with
		// status 1; any other altType fires nothing.
		if (altType == 1) {
			fireTriggers(al, 2, hsr.getRemoteAddr(), userID);
		} else if (altType == 2) {
			fireTriggers(al, 1, hsr.getRemoteAddr(), userID);
		}
	}

	/** Load triggers from file */
	private void loadTriggers() {
		File f = configFile();
		// A missing file leaves the list empty rather than failing construction.
		if (!f.exists()) {
			return;
		}
		
		try {
			InputStream fis = new FileInputStream(f);
			Reader isr = new InputStreamReader(fis, "UTF-8");
			LineNumberReader lnr = new LineNumberReader(isr);
	        String line;


	        while (( line = lnr.readLine()) != null) {
	        	line = line.trim();
	        	// Lines are trimmed first, so indented comments and whitespace-only lines are
	        	// skipped too.
	        	if (line.startsWith("#") || line.length() == 0) {
	        		// Ignore
	        	} else {
	        		TriggerRule tr = new TriggerRule();
	        		
	        		// A line that fails to parse is logged and skipped; later lines still load.
	        		try {
	        			tr.parseLine(line);
	        			this.triggers.add(tr);
	        		} catch (InvalidInputException ex) {
	        			LoggingFW.log(40000, this, "Error occurred while reading trigger file. " + ex.getMessage());
	        		}
	        	}
	        }
			isr.close();
			fis.close();
		} catch (IOException e) {
			// An I/O error stops reading, but rules added before it stay in the list.
			LoggingFW.log(40000, this, "Unable to load triggers.dat. " + e.getMessage());
			return;
		}
	}

	/**
	 * Fire matching triggers
	 * @param al contains one or more files
	 */
	private void fireTriggers(List al, int fileStatusType, String ipAddress, String userID) {
		
		LoggingFW.log(10000, "Trigger.trigMgr", "Total triggers: " + this.triggers.size());
		for (int i = 0; i < this.triggers.size(); i++) {
			// Each rule runs in its own try, so a failing rule is logged and the rest still run in
			// list order.
			try {
				TriggerRule tr = (TriggerRule)this.triggers.get(i);
				tr.runMatchingTriggers(al, fileStatusType, ipAddress, userID);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to run a trigger: " + e.getMessage());
			}
		}
	}
	
	/** Save */
	public final void saveTriggers() {
		StringBuffer sb = new StringBuffer();
		// The header comment and blank line are skipped again by loadTriggers; each rule follows
		// as one CRLF-terminated line from toLine, which parseLine must be able to read back.
		sb.append("#This file contains trigger information for SynaMan. Triggers are executed when one or more rules are satisfied when an event occurs.\r\n");
		sb.append("\r\n");
		for (int i = 0; i < this.triggers.size(); i++) {
			TriggerRule tr = (TriggerRule)this.triggers.get(i);
			sb.append(tr.toLine()).append("\r\n");			
		}
		CommonUtils.saveFile(configFile(), sb.toString(), "UTF-8");
	}
	
	/** Add a trigger */
	public final void addTrigger(TriggerRule tr) {
		this.triggers.add(tr);
	}
	
}
