/*
 * Starts an in-memory LDAP directory on the loopback address and checks that the directory client
 * finds a user only with the right password, given either as a bare login or as "login@domain". It
 * then points the running test server at that directory and checks that a directory log-in is
 * still refused. The interceptor turns Active-Directory-style bind names into the entry's DN, so
 * the same server answers both name forms. The shared server settings are switched on inside the
 * try, and the finally block switches them off and shuts the directory down.
 */
package com.velronia.sradef.auth;

import static com.velronia.commons.net.mail.MailTests.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.sradef.TestServer;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Directory users: an in-memory LDAP server on this machine stands in for Active Directory, which
 * takes "login@domain" as the name to bind with.
 */
public class AppSecurityDelegateTest {

	private static InMemoryDirectoryServer directory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, the server does not check entries, so the objectClass "user" and the
		// sAMAccountName attribute can be added without defining them.
		config.setSchema(null);
		// The listener uses the standard LDAP port, since findUser is only given a host address.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 389, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String name = request.getRequest().getBindDN();
				if (name.endsWith("@example.com")) {
					request.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@')) + ",dc=example,dc=com",
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		// The base entry has to exist before its child entry can be added under it.
		ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ds.add("dn: cn=jdoe,dc=example,dc=com", "objectClass: user", "cn: jdoe", "sAMAccountName: jdoe", "givenName: John",
				"mail: jdoe@example.com", "userPassword: Dir-pw1");
		ds.startListening();
		return ds;
	}

	@Test
	public void directoryChecksThePasswordAndItsUsersWaitForLicenceStatus3() throws Exception {
		InMemoryDirectoryServer ds = directory();
		try {
			LdapDirectory d = new LdapDirectory();
			LdapUser user = d.findUser("jdoe", "Dir-pw1", "example.com", "127.0.0.1", "dc=example,dc=com");
			assertEquals("John", user.getGivenName());
			assertEquals("jdoe@example.com", user.getMail());
			// A wrong password gives null rather than an exception.
			assertNull(d.findUser("jdoe", "wrong", "example.com", "127.0.0.1", "dc=example,dc=com"));
			assertEquals("John", d.findUser("jdoe@example.com", "Dir-pw1", "example.com", "127.0.0.1", "dc=example,dc=com").getGivenName());

			// Called before the config calls so that the shared test server is running when they
			// change its settings.
			TestServer.url();
			config("adHost", "127.0.0.1");
			config("adDomain", "example.com");
			config("adBaseDN", "dc=example,dc=com");
			config("adEnabled", "true");
			// directory log-in needs a licence status of 3 or above, which no test installs
			String reply = TestServer.login("jdoe", "Dir-pw1").get("/app?operation=ws&s=3&src=ip");
			assertTrue(reply, reply.contains("Not authorized"));
		} finally {
			// Restored even when an assertion fails, so later tests see directory log-in switched
			// off.
			config("adEnabled", "false");
			ds.shutDown(true);
		}
	}
}
