/*
 * Authenticates a web login against the directory when the user store cannot, and creates a local
 * user on the first success. checkUser refuses at once unless directory login is enabled, login
 * and password are non-empty and the licence status is high enough. It then asks LdapDirectory
 * with the configured domain, host and base DN.
 */
package com.velronia.sradef.auth;

import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the logins that the SecurityManager's own store cannot check: users it does not know and
 * directory users, whose stored password is DIRECTORY_PASSWORD. The directory (Active Directory or
 * another LDAP server) is set up with the config keys adEnabled, adHost, adDomain and adBaseDN. A
 * directory user who logs in for the first time is added as a user, with DIRECTORY_PASSWORD as the
 * stored password.
 */
public class AppSecurityDelegate {

	/** The password stored for a directory user; it is never a valid password itself */
	public static final String DIRECTORY_PASSWORD = "AD_PWD";

	/**
	 * @return the user level (1) if the directory accepts the login and password, 0 otherwise
	 */
	public int checkUser(String login, String pwd, HttpServletRequest request) {
		AppConfig config = AppConfig.getInstance();
		// An empty password would be an anonymous bind, which a directory accepts
		if (!config.getBooleanValue("adEnabled") || login == null || login.trim().length() == 0 || pwd == null || pwd.length() == 0) {
			return 0;
		}
		// Directory login needs a licence status of 3 or above
		if (new LicenseManager().getLicenseStatus() < 3) {
			LoggingFW.log(30000, this, "Directory login refused for " + login + ": licence status below 3.");
			return 0;
		}
		LdapUser user = new LdapDirectory().findUser(login, pwd, config.getStringValue("adDomain"), config.getStringValue("adHost"), config.getStringValue("adBaseDN"));
		// Null means the directory did not accept the login.
		if (user == null) {
			return 0;
		}
		UserManager um = UserManager.getInstance();
		// Only the first successful login adds a user; later ones leave the stored user unchanged.
		if (um.fetchUserByLogin(login) == null) {
			String homePath = null;
			if (config.getStringValue("userHomeRoot").trim().length() > 0) {
				// A home folder path, from the lower-cased login, is computed only when
				// userHomeRoot is configured.
				homePath = um.calculateHomeDirectoryPath(login.toLowerCase(), true);
			}
			// The login fills two fields and stands in for the mail address when the directory
			// gives none.
			um.addOrModifyUser(user.getGivenName(), login, login, DIRECTORY_PASSWORD, "", user.getMail() == null ? login : user.getMail(), 0, homePath);
			LoggingFW.log(20000, this, "Directory user " + login + " logged in for the first time and was added.");
		}
		// Returns 1 for new and already known directory users alike.
		return 1;
	}
}
