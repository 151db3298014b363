/*
 * Empty final class with no state; LdapClient's constructor instantiates it.
 */
package com.velronia.commons.ldap;

public final class Placeholder {
}
