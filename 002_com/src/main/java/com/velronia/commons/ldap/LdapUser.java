package com.velronia.commons.ldap;

import java.util.HashSet;
import java.util.Vector;

/**
 * Attributes read for one directory user. LdapDirectory, in the same package, sets the fields
 * directly.
 */
public final class LdapUser {
	public LdapUser() {
		super();
		new Vector();
		new Vector();
		// Created empty so proxy addresses can be added without a null check.
		proxyAddresses = new HashSet();
	}
    String mail;
	String givenName; // received from LDAP
	String userName; // given by user
	HashSet proxyAddresses;

	
	public final String getGivenName() {
		return givenName;
	}
	
	public final String getMail() {
		return mail;
	}
	
	/**
	 * Returns the username entered by the user to login.
	 */
	public final String toString(){
		return userName;
	}
}
