/*
 * Turns an invitation link into a new user account over two requests. The first decrypts the hex
 * id parameter into fields separated by |, then checks the instance fuse, the expiry time and that
 * no account exists yet. It stores the address and the notify flag in the session before asking
 * for a password. The second request, with st=ca, checks the two passwords against each other and
 * against PasswordPolicy, reads the address back from the session, creates and saves the account,
 * and optionally emails the administrator.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.Encryptor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.PolicyAlertManager;

public class InviteCreator extends SynaManHandler {
	
	@Override
	public boolean handle() {
		super.handle();
		String st = request.getParameter("st");
		if (st != null && st.equals("ca")){
			// Step 2: validate the chosen password and create the account
			String pass1 = request.getParameter("pwd1");
			String pass2 = request.getParameter("pwd2");
			// Any empty or mismatched pair gets the same message, and a null pwd2 counts as a
			// mismatch.
			if (pass1 == null || pass1.isEmpty() || pass1.equals(pass2) == false){
				request.setAttribute("errorMsg", "The two passwords do not match with each other. Please try again.");  
				dispatchToJsp("InvitePrompt4Pwd.jsp");
				return true;
			}
			
			new PasswordPolicy();
			// validate returns null for an acceptable password and a reason otherwise; the reason
			// is shown with the prompt again.
			String strength = PasswordPolicy.validate(pass1);
			if (strength != null){
				request.setAttribute("errorMsg", strength + ". Please try again.");  
				dispatchToJsp("InvitePrompt4Pwd.jsp");
				return true;
			}
			String errorStr = null;
			// The address comes only from the session set in step 1, never from this request's
			// parameters, so an expired session stops the flow here.
			String id = (String)request.getSession().getAttribute("NewUserId");
			if (id == null){
				errorStr = "Either your sessions has expired or session cookies are disabled in your browser. Cannot continue";
				displayError("Session Expired", errorStr);
				return true;
			}
			
			// Logins are looked up lower-cased, and the check is repeated because an account can
			// appear between the two requests.
			UserHolder holder = UserManager.getInstance().fetchUserByLogin(id.toLowerCase());
			if (holder != null){
				errorStr = "An account already exists for you on this system. Try logging in using your password.";
				displayError("Error", errorStr);
				return true;
			}

			// *** Everything looks ok. So, we will now create the new account ***

			String homeDir = null;
			// A home directory is computed only when userHomeRoot is non-blank; otherwise null is
			// passed.
			if (AppConfig.getInstance().getStringValue("userHomeRoot").trim().length() > 0){
				homeDir = UserManager.getInstance().calculateHomeDirectoryPath(id, true);
				LoggingFW.log(10000, "InviteCreator", "Home path: " + homeDir);
			}

			UserManager.getInstance().addOrModifyUser(request.getParameter("uName"), id, id, pass1, "", 0, homeDir);
			UserManager.getInstance().save();

			// The flag was stored as the string true or false, so only true enables the mail.
			boolean isNotify = (request.getSession().getAttribute("NewUserNotify") != null &&
					request.getSession().getAttribute("NewUserNotify").equals("true"));

			if (isNotify){
				SmtpMailer mailer = getMailer("Administrator");
				String subject = "A new user [" + id + "] created";
				String message = "A new user account was created with the following values: " + "\r\n" + "\r\n" + 
				"User Email: " + id + "\r\n" +
				"User Name:  " + request.getParameter("uName") + "\r\n" +
				"Client IP:  " + request.getRemoteAddr();
				try {
					// A failed send is only logged and does not stop the forward to home.
					mailer.sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), "", "", subject, message);
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, "Unable to send email notifying the administrator about new user creation. " + e.getMessage());
				}
			}

			worker.forwardTo("home", request, response);
			return true;
		}
		
		// Step 1: validate the invitation link and prompt for a password

		String t = request.getParameter("id");
		if (t == null || t.isEmpty()){
			worker.forwardTo("home", request, response);
			return true;
		}

		// The id parameter is hex for the bytes of an encrypted token. Decrypted with a fixed key,
		// the token holds the fuse, the expiry in milliseconds, the notify flag and the address,
		// in that order.
		byte[] encB = CommonUtils.hexToBytes(t.toCharArray());
		try {
			String src = new String(encB, "UTF-8");
			String plain = Encryptor.decryptToken(src, "PLACEHOLDER_KEY!");
			TokenList tl = new TokenList(plain, "|");

			String fuse = tl.getToken(0);
			long endTime = Long.parseLong(tl.getToken(1));
			// Any value other than 1 turns notification off.
			boolean isNotify = tl.getToken(2).equals("1");
			String id = tl.getToken(3);

			String errorStr = null;
			// A token whose fuse differs from this instance's config value triggers a policy
			// alert, and no page is dispatched on this path.
			if (AppConfig.getInstance().getStringValue("fuse").equals(fuse) == false){
				errorStr = "A invalid request was received from " + request.getRemoteAddr() +
				" to create a new user. The email address used was " + id +
				". Instance ID did not match.";
				PolicyAlertManager.getInstance().sendPolicyAlert(request, 5, errorStr, id);
			} else if (endTime < System.currentTimeMillis()){
				errorStr = "The user creation link has expired. Please contact the administrator to create another link";
				displayError("Link Expired", errorStr);
			} else {
				UserHolder holder = UserManager.getInstance().fetchUserByLogin(id.toLowerCase());
				if (holder != null){
					errorStr = "An account already exists for you on this system. Try logging in using your password.";
					displayError("Error", errorStr);
					return true;
				}
				
				request.getSession().setAttribute("NewUserId", id);
				request.getSession().setAttribute("NewUserNotify", String.valueOf(isNotify));
				dispatchToJsp("InvitePrompt4Pwd.jsp");
			}
		}catch (Exception ex){
			LoggingFW.log(40000, this, "Invalid data sent by a user to create account. IP: " + request.getRemoteAddr() + ", Data: " + t);
		}
		return true;
	}
}
