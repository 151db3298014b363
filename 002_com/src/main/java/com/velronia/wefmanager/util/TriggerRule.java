/*
 * Holds one trigger rule: nine "|^|"-separated fields that parseLine reads and toLine writes. The
 * fields name an executable, its comma-separated arguments and the conditions under which it runs.
 * runMatchingTriggers tests each candidate file against license status, expiry, trigger-type bits,
 * parent path, user and file-name pattern. For each match it runs the executable, with placeholder
 * arguments replaced by the file path, client IP, current date or time, or user id. toTriggerBean
 * builds a display bean with the placeholders left as written and the type bits spelled out.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandExecutor;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.FileFilterBuilder;
import com.velronia.commons.util.FileNameMatcher;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.TriggerBean;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class TriggerRule   {

	private String arguments; 
	private String executable;
	/**
	 * Milliseconds since the epoch; zero or a negative value means the rule never expires.
	 */
	private long expirationDate; 
	private String fileName;
	/**
	 * "$ANY_PATH$" matches any folder; otherwise it is compared with each candidate's parent
	 * folder.
	 */
	private String path;
	/**
	 * Bit set, labelled by toTriggerBean as 1 Upload, 2 Download, 4 Zip and 8 Unzip.
	 */
	private int triggerType;
	private String userLogin;
	private String friendlyName; 
	
	public final TriggerBean toTriggerBean() {
		TriggerBean bf = new TriggerBean(); 

		// Passing nulls leaves every placeholder as written, because each substitution needs its
		// input to be non-null.
		bf.setExecutablePath(CommonUtils.join(buildCommandArgs(null, null, null), " ")); 
		bf.setExpirationDate(expirationDate); 
		bf.setFileName(this.fileName); 
		bf.setFriendlyName(this.friendlyName);
		bf.setPath(this.path); 
		StringBuffer triggerTypeStr = new StringBuffer();
		// Names are appended in the order Upload, Zip, Download, Unzip, so a type of 5 gives
		// "Upload, Zip" and 15 gives all four.
		if ((triggerType & 1) == 1) {
			triggerTypeStr.append("Upload");
		}
		if ((triggerType & 4) == 4) {
			if (triggerTypeStr.length() > 0) triggerTypeStr.append(", ");
			triggerTypeStr.append("Zip");
		}
		if ((triggerType & 2) == 2) {
			if (triggerTypeStr.length() > 0) triggerTypeStr.append(", ");
			triggerTypeStr.append("Download");
		}
		if ((triggerType & 8) == 8) {
			if (triggerTypeStr.length() > 0) triggerTypeStr.append(", ");
			triggerTypeStr.append("Unzip");
		}
		bf.setTriggerTypeString(triggerTypeStr.toString());
		bf.setUserLogin(this.userLogin); 
		return bf; 
	}
	
	public final String getArguments() {
		return arguments;
	}
	public final String getExecutable() {
		return executable;
	}
	public final long getExpirationDate() {
		return expirationDate;
	}
	public final String getFileName() {
		return fileName;
	}
	public final String getPath() {
		return path;
	}
	public final int getTriggerType() {
		return triggerType;
	}
	public final String getUserLogin() {
		return userLogin;
	}
	/**
	 * Parses a line whose fields are separated by "|^|".
	 * @param line line to be parsed
	 * @return true when loaded. False for comments or invalid 
	 * @throws InvalidInputException
	 */
	public final boolean parseLine(String line) 
	throws InvalidInputException
	{
		// Trimming first means indented comment lines are skipped too.
		line = line.trim();
		if (line.startsWith("#")) {
			return false; 
		}
		
		TokenList tokens = new TokenList(line, "|^|", (byte) 0); 
		if (tokens.size() < 9) {
			LoggingFW.log(40000, this, "Token count: " + tokens.size()); 
			return false;
		}
		
		// Index 0 holds the build number that toLine writes first; it is not read back.
		this.friendlyName = tokens.getToken(1); 
		
		try {
			this.triggerType = Integer.parseInt(tokens.getToken(2));
		} catch (NumberFormatException nfe) {
			// A non-numeric type or date throws instead of returning false, so callers can tell
			// malformed lines from comments and short lines.
			throw new InvalidInputException("Trigger Type token is not valid. InputLine: " + line); 
		}
		this.arguments = tokens.getToken(3); 
		this.executable = tokens.getToken(4); 
		try {
			this.expirationDate = Long.parseLong(tokens.getToken(5));
		} catch (NumberFormatException nfe) {
			throw new InvalidInputException("Expiration date is not valid. InputLine: " + line); 
		}
		this.fileName = tokens.getToken(6); 
		this.path = tokens.getToken(7); 
		if (path.endsWith("/") || path.endsWith("\\")) {
			// Only one trailing separator is removed, so "/data/in/" becomes "/data/in".
			path = path.substring(0, path.length() - 1); 
		}
		this.userLogin = tokens.getToken(8); 
		return true;
	}
	
	public final void setArguments(String arguments) {
		this.arguments = arguments;
	}
	public final void setExecutable(String executable) {
		this.executable = executable;
	}
	public final void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public final void setPath(String path) {
		this.path = path;
	}
	public final void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}
	public final void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	/**
	 * 
	 * @param candidateList files to pass as arguments to executable. A null or empty list runs nothing 
	 * @param triggerTypeIn one of the trigger type to make sure that that this specific one (if any) get triggered
	 * @param clientIp optional. IP address of the client triggering this rule. For uploads and downloads only 
	 * @param userId optional user id. For user logins only
	 * @return true when at least one trigger was executed
	 * @throws VelroniaException
	 */
	public final boolean runMatchingTriggers(List candidateList, int triggerTypeIn, String clientIp, String userId)
	 throws VelroniaException
	{
		// An empty list returns false before the license or any rule field is checked.
		if (candidateList == null || candidateList.size() == 0) {
			LoggingFW.log(10000, "Trigger.trigMgr", "Candidate list is 0, returning without running anything.");
			return false;
		}
		boolean triggerFired = false; 
		for (Iterator iter = candidateList.iterator(); iter.hasNext();) {
			File c = (File)iter.next();
			LoggingFW.log(10000, "Trigger.trigMgr", "Checking " + c + " to see if a trigger is required");
			
			// The license status is read again for every candidate; a status below 3 blocks every
			// file.
			LicenseManager lic = new LicenseManager(); 
			int perm = lic.getLicenseStatus(); 
			
			boolean runTrigger = false;
			if (perm < 3) {
				LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, perm is < 3");
			} else if (this.expirationDate > 0 && this.expirationDate < System.currentTimeMillis()) {
				LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, expired"); 
			} else if ((this.triggerType & triggerTypeIn) != triggerTypeIn) {
				LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, trigger type does not match");
			}
			// When path is any then whatever be the path, the rule gets triggered
			// Ditto when parent path is null...
			else if (!this.path.equals("$ANY_PATH$") && c.getParent() != null && !(c.getParentFile().equals(new File(this.path)))) {
				// Match the path of the file with the trigger path
				
				LoggingFW.log(10000, "Trigger.trigMgr", "Parent path: [" + c.getParent() + "], path: [" + this.path + "]");
				LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, path does not match");
			} else if (!this.userLogin.equalsIgnoreCase("$ANY_USER$") && !this.userLogin.equalsIgnoreCase(userId)) {
				LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, user does not match");
			} else if (this.fileName.equals("$ANY_FILE_NAME$")) {
				runTrigger = true; 
			} else {
				// Match the file name
				// The fileName field may contain a file name as well as a filter expression
				FileFilterBuilder f = new FileFilterBuilder();
				// The fileName text becomes a matcher, which is tested with the file's parent
				// folder and its name.
				FileNameMatcher listener = f.build(this.fileName, 1);
				if (listener.accept(c.getParentFile(), c.getName())) {
					runTrigger = true; 
				} else {
					LoggingFW.log(10000, "Trigger.trigMgr", "No trigger required, none of the rules matched.");
				}
			}
	
			if (runTrigger) {
				CommandExecutor ce = new CommandExecutor(); 
				// Build command args from line in the rule file and then replace the tokens with original values
				String[] cmdArgs = this.buildCommandArgs(c, clientIp, userId); 
				LoggingFW.log(20000, "Trigger.trigMgr", "Executing trigger: " + CommonUtils.join(cmdArgs, " "));
				boolean complete = ce.execute(cmdArgs, null); 
				if (!complete) {
					// Throwing here skips the remaining candidates, while executables already run
					// for earlier files stay run.
					throw new VelroniaException("Unable to execute " + this.executable, 1); 
				}
				triggerFired = true; 
			}
			else {
				LoggingFW.log(10000, "Trigger.trigMgr", "No need to trigger any rule for " + c.getName());
			}
		}
		return triggerFired; 
	}
	
	/**
	 * Element 0 is the executable; each comma-separated argument follows, trimmed. For example,
	 * executable "/bin/x", arguments "$FILE_NAME, $USER_ID", file /d/a.txt and user bob give
	 * ["/bin/x", "/d/a.txt", "bob"].
	 */
	private String[] buildCommandArgs(File fileToBeTriggered, String clientIp, String userId) {
		TokenList tokens = new TokenList(this.arguments, ",");
		String[] cmdArgs= new String[tokens.size() + 1];
		cmdArgs[0] = this.executable;			// first token should be executable
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.getToken(i);
			token = token.trim(); 
			// $FILE_NAME is matched case-sensitively; the other placeholders ignore case.
			if (fileToBeTriggered != null && token.equals("$FILE_NAME")) {
				token = fileToBeTriggered.getAbsolutePath(); 
			} else if (clientIp != null && token.equalsIgnoreCase("$CLIENT_IP")) {
				token = clientIp; 
			} else if (clientIp != null && token.equalsIgnoreCase("$CUR_DATE")) {
				token = CommonUtils.formatDate(System.currentTimeMillis()); 
			} else if (clientIp != null && token.equalsIgnoreCase("$CUR_TIME")) {
				token = CommonUtils.formatTime(System.currentTimeMillis()); 
			} else if (clientIp != null && token.equalsIgnoreCase("$CUR_DATETIME")) {
				token = CommonUtils.currentDateTime(); 
			} else if (userId != null && token.equalsIgnoreCase("$USER_ID")) {
				token = userId; 
			}
			
			cmdArgs[i + 1] = token; 
		}
		return cmdArgs; 
	}
	
	/**
	 * Writes the current build number, then the eight fields in parseLine's order, each followed
	 * by "|^|", including the last; a null field is written as "null".
	 */
	public final String toLine() {
		StringBuffer line = new StringBuffer();
		
		line.append(VersionManager.getInstance().getBuildNumber()).append("|^|");
		line.append(this.friendlyName).append("|^|");
		line.append(this.triggerType).append("|^|");
		line.append(this.arguments).append("|^|");
		line.append(this.executable).append("|^|");
		line.append(this.expirationDate).append("|^|");
		line.append(this.fileName).append("|^|");
		line.append(this.path).append("|^|");
		line.append(this.userLogin).append("|^|");
		
		return line.toString();
	}

	public final String getFriendlyName() {
		return friendlyName;
	}

	public final void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	} 
}
