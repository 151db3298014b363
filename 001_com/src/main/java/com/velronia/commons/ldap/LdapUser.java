/*
 * Holds the given name and mail read from a directory entry. Its fields are package-private so
 * LdapClient fills them directly, and toString returns accountName.
 */
package com.velronia.commons.ldap;

import java.util.HashSet;
import java.util.Vector;

public final class LdapUser {
	String mail;
	String givenName;			// First name
	String accountName;		

	public LdapUser() {
		new Vector<Object>();
		new Vector<Object>();
		new HashSet<Object>();
	}
	
	public final String getGivenName() {
		return givenName;
	}
	public final String getMail() {
		return mail;
	}
	@Override
	public final String toString() {
		return accountName;
	}
}
