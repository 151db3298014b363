/*
 * Looks up MX and A records through JNDI DNS contexts, cached per DNS server in a shared table.
 * lookupMx parses each MX value into a preference and a host, resolves the host's address with
 * lookupARecord, and sorts the records by preference. NetworkState clears the cache through reset.
 * Look-up failures are logged at debug level and give an empty list or null rather than an
 * exception.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS look-ups through the JDK's DNS provider. A blank DNS server means the servers this machine
 * is configured with.
 */
public final class DnsResolver {
	private static final DnsResolver instance = new DnsResolver();

	/**
	 * Maps the trimmed server name to its context. The empty key stands for this machine's
	 * configured servers.
	 */
	private static final Hashtable contexts = new Hashtable();

	public static DnsResolver getInstance() {
		return instance;
	}

	private static DirContext getContext(String dnsServer) throws NamingException {
		String key = dnsServer == null ? "" : dnsServer.trim();
		DirContext ctx = (DirContext) contexts.get(key);
		if (ctx == null) {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			env.put(Context.PROVIDER_URL, key.length() == 0 ? "dns:" : "dns://" + key);
			ctx = new InitialDirContext(env);
			contexts.put(key, ctx);
		}
		return ctx;
	}

	/**
	 * Drops the DNS contexts, so that the next look-up reads the DNS configuration again.
	 */
	static void reset() {
		contexts.clear();
	}

	/**
	 * Returns the mail exchangers of the domain, lowest preference first, or an empty list. The
	 * list may be added to.
	 */
	public static List lookupMx(String dnsServer, String domain) {
		List list = new ArrayList();
		// A null or blank domain returns an empty list without any DNS query.
		if (domain == null || domain.trim().length() == 0) {
			return list;
		}
		try {
			Attribute attr = getContext(dnsServer).getAttributes(domain, new String[] { "MX" }).get("MX");
			if (attr != null) {
				for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
					// A value reads "10 mail.example.com."
					String[] parts = e.next().toString().trim().split("\\s+");
					if (parts.length < 2) {
						continue;
					}
					// Drops the trailing dot of the absolute name, so "mail.example.com." becomes
					// "mail.example.com".
					String host = parts[1].endsWith(".") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
					list.add(new MxRecord(Integer.parseInt(parts[0]), domain, host, instance.lookupARecord(dnsServer, host)));
				}
			}
		} catch (NamingException | NumberFormatException e) {
			// A bad preference number ends the loop, but the records read before it are kept and
			// sorted below.
			LoggingFW.log(10000, instance, "No MX record for " + domain + ". " + e.getMessage());
		}
		// Ascending order, so preferences 20 and 10 come out as 10 then 20, and the caller's first
		// element is the preferred exchanger.
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return ((MxRecord) a).getPreference() - ((MxRecord) b).getPreference();
			}
		});
		return list;
	}

	/**
	 * Returns the IPv4 address of the host, or null if it has none.
	 */
	public String lookupARecord(String dnsServer, String host) {
		try {
			if (dnsServer == null || dnsServer.trim().length() == 0) {
				// With no DNS server given, the JDK's system resolver is used instead of a JNDI
				// context.
				return InetAddress.getByName(host).getHostAddress();
			}
			Attribute attr = getContext(dnsServer).getAttributes(host, new String[] { "A" }).get("A");
			// When the host has several A records, only the first value is returned.
			return attr == null ? null : attr.get().toString();
		} catch (UnknownHostException | NamingException e) {
			LoggingFW.log(10000, this, "No address for " + host + ". " + e.getMessage());
			return null;
		}
	}
}
