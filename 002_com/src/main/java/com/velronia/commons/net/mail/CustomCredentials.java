/*
 * Parses a six-field credential record from the X-SMCustomAuth header of a RawMail, split on the
 * separator from system property velronia.custom.cred.term (default "|||"), and toString writes
 * the fields back in the same order with the flags as "1" or "0".
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public final class CustomCredentials {


	private String password;
	public String username;
	
	private String separator;
	private String host;
	private int port;
	private boolean sslEnabled;
	private boolean startTlsEnabled;
	private boolean valid;
	
	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}

	public final int getPort() {
		return port;
	}

	public final String getHost() {
		return host;
	}

	public final boolean isSslEnabled() {
		return sslEnabled;
	}

	public final boolean isStartTlsEnabled() {
		return startTlsEnabled;
	}

	public final boolean isValid() {
		return valid;
	}

	public CustomCredentials() {
		separator = System.getProperty("velronia.custom.cred.term", "|||");
		valid = false;
	}
	
	public CustomCredentials(RawMail mail) {
		separator = System.getProperty("velronia.custom.cred.term", "|||");
		
		String rawHeader = mail.getHeaderText();		
		InternetHeaders header = null;
		
		try {
			
			header = new InternetHeaders(CommonUtils.toInputStream(rawHeader));
			// If the header occurs more than once, InternetHeaders joins its values with "|||".
			String cred = header.getHeader("X-SMCustomAuth", "|||");
			
			if (cred == null) {
				valid = false;
			} else {
				cred = cred.trim();
				TokenList tl = new TokenList(cred, separator);
				// Fewer than six tokens leave the object invalid and extra tokens are ignored; for
				// example "u|||h|||p|||587|||0|||1" gives port 587, SSL off and STARTTLS on.
				if (tl.size() < 6) {
					valid = false;
				} else {
					username = tl.getToken(0);
					host = tl.getToken(1);
					password = tl.getToken(2);
					// A non-numeric port throws into the catch after user name, host and password
					// are already set, leaving them filled while valid is false.
					port = Integer.parseInt(tl.getToken(3));
					sslEnabled = tl.getToken(4).equals("1");
					startTlsEnabled = tl.getToken(5).equals("1");
					
					valid = true;
				}
			}

		} catch (MessagingException | NumberFormatException e) {
			valid = false;
		}
	}
	
	public final String toString() {
		return username + separator + host + separator + password + separator + port + separator + (sslEnabled?"1":"0") + separator + (startTlsEnabled?"1":"0");
		
	}
	
}
