/*
 * Emails a lost password to its user. handle first checks the allowUsersToRetrieveLostPwd setting,
 * then either shows the request form or, for st=restore, looks up the stored password for the
 * typed login or email. It rejects the admin account, unknown users, accounts that return the
 * AD_PWD marker, and users without a usable email. sendPasswordEmail then fills a text template
 * from the config folder, writing a default one the first time, and mails it. It always ends on a
 * tip page that says whether the mail went out.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class RestorePassword extends BaseHandler {


	@Override
	public boolean handle() {
		String task = request.getParameter("st");
		
		// Is this feature enabled?
		String p = AppConfig.getInstance().getStringValue( "allowUsersToRetrieveLostPwd", "true");
		if ( p.equals("false")) {
			displayError("Feature disabled", "This feature is disabled. Contact the administrator in your company to enable this feature");
			return true;
		}

		
		if ( task != null && task.equals("restore")) {
			String id = request.getParameter("email");
			
			// Email address must be typed
			if ( id == null ) {
				request.setAttribute("errorMessage", "Error: You must provide your login ID" );
				dispatchToJsp("PasswordRestore.jsp");
				
				// Cannot get password from Admin using this method
			} else if (id.equalsIgnoreCase("admin") ) {
				request.setAttribute("errorMessage", "Error: You cannot restore password for the admin account using this method. Contact support for details." );
				dispatchToJsp("PasswordRestore.jsp");
				
			} else {
				// Fetch password
				String password = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(id, false);
				if ( password == null ) {
					request.setAttribute("errorMessage", "Error: The email address/login ID you typed is not found." );
					dispatchToJsp("PasswordRestore.jsp");
					return true;
				} 
				// AD_PWD comes back in place of a real password, and such accounts are turned away
				// with their own message.
				if ( password.equals("AD_PWD")) {
					LoggingFW.log(40000, this, "Some tried to restore their password from the web interface. This user appears to be a valid user in AD. Passwords cannot be restored for AD users." );
					request.setAttribute("errorMessage", "Error: You cannot restore passwords for users in Active Directory. Please contact the system administrator." );
					dispatchToJsp("PasswordRestore.jsp");
					return true;
				}
				
				
				// When the typed ID is not itself an email address, the user record's email is
				// used instead; without a valid one the request stops.
				if (! SmtpMailer.isValidEmail(id) ) {
					UserHolder user = UserManager.getInstance().fetchUserByLogin(id);
					if ( user == null || ! SmtpMailer.isValidEmail(user.getEmail()) ) {
						request.setAttribute("errorMessage", "Error: Your login ID does not have an email address associated with it. Cannot send an email. Please contact your system administrator to reset your password." );
						dispatchToJsp("PasswordRestore.jsp");
						return true;
					} else {
						// Use the email address of the user (user can login using a ID but may get the email on a different address)
						id = user.getEmail();							
					}
				}
				
				sendPasswordEmail(id, password);				

			}
		} else {
			dispatchToJsp("PasswordRestore.jsp");
		}
		return true;
	}
	
	private void sendPasswordEmail(String emailId, String password) {	
		String from = AppConfig.getInstance().getStringValue( "adminEmail");
		// These keys fill #IPADDRESS#, #PASSWORD# and #ADMIN# in the template; IPADDRESS is the
		// address the request came from.
		Hashtable placeHolders = new Hashtable();
		placeHolders.put( "IPADDRESS", request.getRemoteAddr());
		placeHolders.put("PASSWORD", password);
		placeHolders.put("ADMIN", from);
		
		String subject = "Password for SynaMan";
		// This failure text stays in place if any step below throws, so the page then reports the
		// failure.
		String msg = "Unable to send email due to an internal server error.";

		// Read the template in config directory. Write a default template if the file is not found 
		String msgBody = null;
		try {			
			String templateName = StaticConfig.getInstance().getConfigFolder() + "PasswordRestore.txt";
			File fTemplate = new File( templateName );
			// A missing template is written once with the default text and then read back like any
			// existing file, so later edits to the file on disk take effect.
			if ( ! fTemplate.exists() ) {
				StringBuffer sb = new StringBuffer( 201 );
				sb.append( "Dear SynaMan User,\r\n" );
				sb.append( "We have received a password request from #IPADDRESS#. Your password is:\r\n" );
				sb.append( "\r\n" );
				sb.append( "#PASSWORD#\r\n" );
				sb.append( "\r\n" );
				sb.append( "If you never submitted a request for password restoration, please contact #ADMIN#." );						
				CommonUtils.writeFile( fTemplate, sb.toString());
			}
			msgBody = CommonUtils.readFile( templateName );
			msgBody = CommonUtils.replacePlaceholders( msgBody, placeHolders);
			
			SmtpMailer mailer = this.getMailer();
			mailer.setFromName( "SynaMan" );
			mailer.setFromAddress( from );
			mailer.sendEmail(emailId, "", "", subject, msgBody);
			// Set only after sendEmail returns without throwing.
			msg = "Email has been sent successfully.";
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage() );
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage() );
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
		}		
		// The tip page is shown on success and on failure alike.
		request.setAttribute( "pageContents", msg );
		dispatchToJsp("TipPage.jsp");
		
	}

}
