/*
 * Acts as the login listener that turns failed logins and other violations into audit entries, log
 * lines and optional admin emails. Creating the single instance through getInstance also registers
 * it with the LoginEventDispatcher, so events arrive only after that first call. Violations are
 * passed as integer types 0 to 5, and isAlertEnabled and getViolationLabel map the same number to
 * a config switch and a label. sendPolicyAlert always logs, then builds its email from an
 * Alert.txt template in the config folder.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.login.LoginListener;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.LoginEventDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives login events and implements workflow if a security 
 * violation occurs, such as e-mailing the administrator.
 */
public final class PolicyAlertManager implements LoginListener
{
	private static PolicyAlertManager instance = null;

	public static PolicyAlertManager getInstance() {
		if( instance == null) {
			instance = new PolicyAlertManager();
		}
		return instance;
	}
	
	/**
	 * Registers this instance as a login listener
	 */
	private PolicyAlertManager() {
		// Called only by getInstance when no instance exists yet.
		LoginEventDispatcher.getInstance().addListener( this);
	}

	private static boolean isAlertEnabled( final int aType) {
		switch( aType) {
			case 0:
				// Types 0 and 1 are on unless their setting is exactly "false". Types 2 to 4 need
				// their boolean setting to be true. Type 5 is always on, and any other type is
				// off.
				return ! AppConfig.getInstance().getStringValue( "alertInvalidPassword").equals( "false");
			case 1:
				return ! AppConfig.getInstance().getStringValue( "blockIP").equals( "false");
			case 2:
				return AppConfig.getInstance().getBooleanValue( "alertManualPath");
			case 3:
				return AppConfig.getInstance().getBooleanValue( "alertWriteToReadOnly");
			case 4:
				return AppConfig.getInstance().getBooleanValue( "alertReadFromWriteOnly");
			case 5:
				return true;
		}
		return false;
	}
	
	private static String getViolationLabel( final int aType) {
		switch( aType) {
			case 0:
				return "INCORRECT_PWD";
			case 1:
				return "IP_BLOCK";
			case 2:
				return "TRICKY_PATH";
			case 3:
				return "WRITE_VIOLATION";
			case 4:
				return "READ_VIOLATION";
		}
		// Type 5 and any unknown type share the label "ERROR".
		return "ERROR";
	}

	public static SmtpMailer getMailer() {
		return BaseHandler.getMailer();
	}
	
	@Override
	public final boolean shouldBlockIp( final HttpServletRequest aRequest, final String aUserName, final int aFailedCount) {
		// The alert is sent only at exactly the fifth failure, not on later ones. Blocking is
		// reported for every count from 5 upward whenever the blockIP setting allows it.
		if( aFailedCount == 5) {
			final String details = "IP Address "	 + aRequest.getRemoteAddr() + " has been blocked from logging in for "
					+ "the next ten minutes. More than 5 incorrect login attempts were made from this IP address.";
			sendPolicyAlert( aRequest, 1, details, aUserName);
		}
		return aFailedCount >= 5 && isAlertEnabled( 1);
	}

	@Override
	public final void onLoginAttempt( final HttpServletRequest aRequest, final String aUserName, final boolean isSuccessful, final int aFailedCount) {

		// Alerts begin once the failed count reaches 3, and each further failure sends another;
		// every attempt, good or bad, is also written to the audit log.
		if( ! isSuccessful && aFailedCount >= 3) {
			final String details = "Unsuccessful login attempt was made by " + aUserName;
			sendPolicyAlert( aRequest, 0, details, aUserName);
		}

		if( isSuccessful) {
			AuditLogger.getInstance().logAction( aRequest, 1, aUserName + " - Successfully logged in");
		}
		else {
			AuditLogger.getInstance().logAction( aRequest, 1, aUserName + " - Failed to log in");
		}
	}

	/**
	 * Sends an email about a policy violation. The email 
	 * is only sent if the alert parameter for that violation
	 * is enabled.
	 * 
	 * @param aRequest Servlet request
	 * @param aAlertType Type of alert
	 * @param aDetails Additional details about the event
	 * @param aUser User that caused the alert
	 */
	public final boolean sendPolicyAlert( final HttpServletRequest aRequest, final int aAlertType, final String aDetails, final String aUser) {

		// This runs before the enabled check, so every violation leaves a log line even when no
		// email follows; the label is padded to 15 characters to align the log.
		LoggingFW.log( 10000, "PolicyViolationAlert", " [" + CommonUtils.pad( getViolationLabel( aAlertType), 15, ' ') + "] " + aDetails);
		
		final boolean isAlertEnabled = isAlertEnabled( aAlertType);
		if( ! isAlertEnabled) {
			LoggingFW.log( 20000, this, "A policy violation occurred but email won't be sent.");
			return false;
		}
		LoggingFW.log( 20000, this, "Generating policy alert.");
		
		final String adminEmail  = AppConfig.getInstance().getStringValue( "adminEmail");
		final String subject 	 = "A policy violation occurred in SynaMan";
		
		try	{
			File f = new File( StaticConfig.getInstance().getConfigFolder() + "Alert.txt");
			// A missing template is written once with default text and then reused, so edits to
			// Alert.txt change later emails.
			if( ! f.exists()) {
				final StringBuffer sb = new StringBuffer( 351);
				sb.append( "A security policy violation has occurred in SynaMan, resulting in this email\r\n");
				sb.append( "message. Details are printing below.\r\n");
				sb.append( "\r\n");
				sb.append( "Client's IP Address:             #IPADDRESS#\r\n");
				sb.append( "Date/Time:                       #DATETIME#\r\n");
				sb.append( "User Email:                      #USERID#\r\n");
				sb.append( "Alert Type:                      #ALERT_TYPE#\r\n");
				sb.append( "Message:                         #MESSAGE#");
				CommonUtils.writeToFile( f, sb.toString());
			}
			
			final String content   	= CommonUtils.readFileContents( f);
			// The keys match the #...# placeholders in the template, which replaceTokens fills in.
			final Hashtable ht 	= new Hashtable();
			ht.put( "IPADDRESS", 	aRequest.getRemoteAddr());
			ht.put( "DATETIME", 	CommonUtils.getCurrentDateTime());
			ht.put( "USERID", 		aUser);
			ht.put( "ALERT_TYPE", 	getViolationLabel( aAlertType));
			ht.put( "MESSAGE", 		aDetails);

			final String msg = CommonUtils.replaceTokens( content, ht);
			
			final SmtpMailer mailer = PolicyAlertManager.getMailer();
			mailer.setFromName( "SynaMan");
			// The configured admin address is used as both sender and recipient.
			mailer.setFromAddress( adminEmail);
			mailer.sendEmail( adminEmail, "", "", subject, msg);
		}
		catch( FileNotFoundException e)	{
			LoggingFW.log( 40000, this, e.getMessage());
		}
		catch( IOException ioe)	{
			LoggingFW.log( 40000, this, ioe.getMessage());
		}
		catch( VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		// Returns true whenever the alert was enabled, even if reading the template or sending the
		// mail failed; those errors are only logged.
		return true;
	}
}
