/*
 * Runs on a background thread started by BuildExpiryChecker. It refreshes the checker's cached
 * expiry and then, when the checker's lastBuild is at least 400 and below the running build, sends
 * at most one admin mail per eleven hours, unless a file SDLC.do exists in the working directory.
 * A per-build dl_<build>.txt in the config folder fixes a deadline ten days after that file was
 * written. Once the deadline has passed, the process logs and exits with status 10 instead of
 * mailing.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.ant.HostInfo;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.Hashtable;

/*
 * Refreshes the expiry time and, when a newer build is known, sends a notification
 * email; the server exits once the deadline for that build has passed.
 */
final class ExpiryCheckTask implements Runnable {
	/**
	 * Reads the owner's package fields lastBuild and expiryTime and writes lastNotifyTime; the
	 * task keeps no state of its own.
	 */
	private BuildExpiryChecker owner;
	
	ExpiryCheckTask (BuildExpiryChecker owner) {
		this.owner = owner;
	}
	
		@Override
		public final void run() {
			// With false, a lookup happens only when the last check is over 24 hours old; a lookup
			// also resets lastBuild.
			owner.resolveExpiry(false);

			// Check notification needed...
			BuildExpiryChecker parent = owner;
			if (parent.lastBuild >= 400 && parent.lastBuild < VersionManager.getInstance().getBuildNumber()) {
				// Eleven hours is 39,600,000 ms.
				if (parent.lastNotifyTime <= System.currentTimeMillis() - (11*60*60*1000) && !new File("SDLC.do").exists()) {
					// Set before the deadline check, so a failed mail still waits eleven hours
					// before the next attempt.
					parent.lastNotifyTime = System.currentTimeMillis();
					File f = new File(StaticConfig.getInstance().getConfigFolder() + "dl_" +  parent.lastBuild + ".txt");
					
					long deadline = 0; 
					if (f.exists()) {
						// The deadline comes from the file's modification time, not from the
						// number written into it; ten days is 864,000,000 ms.
						deadline = f.lastModified() + (10 * 24 * 60 * 60 * 1000);
					} else {
						deadline = System.currentTimeMillis() + (10 * 24 * 60 * 60 * 1000);
						CommonUtils.writeFile(f, String.valueOf(deadline)); 
					}
					if (deadline < System.currentTimeMillis()) {
						LoggingFW.log(40000, parent, CommonUtils.unscramble("drmdbhk chk`umh mnr`dq - m`L`mxR fmhs`mhlqdS")); 
						System.exit(10);
					}
					
					// Send an email
					String subject = CommonUtils.unscramble("CDQHTPDQ MNHSB@ - m`L`mxR mh ldkanqo fmhrmdbhK"); 
					StringBuffer bf = new StringBuffer();
					String eol = "\r\n";
					bf.append("--------------------------------- DO NOT reply ---------------------------------").append(eol);
					bf.append("This is an automatically generated email by Filedock server running on ").append(HostInfo.getHostName(false)).append(".").append(eol);
					bf.append("--------------------------------- DO NOT reply ---------------------------------").append(eol).append(eol);
					String file = null;
					// If loading fails, a fixed support message is used as the body text.
					try {file = CommonUtils.loadText(CommonUtils.unscramble("sws.m`L`mxRanqobhk/rdkhe/lnb.rbhqsdl`mxr.adv//9ossg"));}catch(VelroniaException e) {file = "Please contact ExampleCorp Support. Error number: 420-550";}
					Hashtable map = new Hashtable();
					map.put("SUPPORT_EXP", CommonUtils.formatDate(parent.expiryTime)); 
					map.put("LAST_BUILD", parent.lastBuild + ""); 
					map.put("CURRENT_BUILD", VersionManager.getInstance().getBuildNumber() + ""); 
					map.put("DEADLINE", CommonUtils.formatDate(deadline) + ""); 
					// The four map values are substituted into the text wherever replaceTokens
					// finds their keys marked with "##".
					file = CommonUtils.replaceTokens(file, map, "##"); 
					bf.append(file);  
					AdminMailer.getInstance().sendMail(subject, bf.toString());
				}
			}
		}
}
