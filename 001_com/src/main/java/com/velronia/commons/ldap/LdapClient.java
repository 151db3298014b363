/*
 * Talks to an LDAP directory through JNDI on a fixed port. getNamingContexts binds anonymously and
 * reads the root entry via getAttributeMap, which flattens attributes into a lowercase-keyed
 * table. It then returns the naming contexts found there. lookupUser binds with a user's own
 * credentials and searches under a given naming context for that account. It copies the name and
 * mail values into an LdapUser, with stripLdapPrefix removing the attribute-id prefix from each
 * value.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public final class LdapClient {
	
	/**
	 * Both methods append this to the host they are given, so host arguments must not already
	 * carry a port.
	 */
	private int  port = 389;

	public LdapClient () {
		new Placeholder();
	}
	
	/**
	 * Returns distinct, trimmed context names from the root entry, or an empty list when neither
	 * attribute is present; naming failures surface as VelroniaException carrying only the
	 * message.
	 */
	public final List getNamingContexts(String server) throws VelroniaException {
		Set<String> set = new HashSet<String>();
		Object [] contexts = null;
		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Anonymous bind: the root entry is read without credentials.
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		env.put(Context.PROVIDER_URL, "ldap://" + server + ":" + port);
		env.put(Context.REFERRAL, "follow");
		        
		DirContext dirContext = null;
		try {
			dirContext = new InitialDirContext(env);
			// An empty name addresses the directory's root entry.
			Hashtable<String, Object[]> hash = getAttributeMap("", (InitialDirContext) dirContext);
			
			// Keys were lowercased by getAttributeMap, so lookups use lowercase names;
			// defaultnamingcontext wins when both exist.
			if ( hash != null && hash.get("defaultnamingcontext") != null ) {
				contexts = (Object[])hash.get("defaultnamingcontext");
			} else if ( hash != null && hash.get("rootdomainnamingcontext") != null ) {
				contexts = (Object[])hash.get("rootdomainnamingcontext");
			}
			
			dirContext.close();
		} catch ( NamingException e ) {
			throw new VelroniaException(e.getMessage()); 
		}		
		
		if ( contexts != null ) {
			for (int i = 0; i < contexts.length; i++ ) {
				// Trimming before adding means values that differ only by surrounding spaces count
				// once; the set gives no ordering.
				set.add(((String)contexts[i]).trim());
			}
		}

		List list = new ArrayList();
		list.addAll(set);

		return list;
	}

	/**
	 * Builds a map from lowercase attribute ID to an array of all its values; returns null when
	 * the entry cannot be read, so callers must check for null.
	 */
	private final static Hashtable getAttributeMap(String name, DirContext dirContext) {
		NamingEnumeration namingEnum = null; String id = null; BasicAttribute attr = null; Enumeration enumeration = null;
		Hashtable<String, Object[]> attributeMap = new Hashtable<String, Object[]>();
		try {
			BasicAttributes atbs = null;
			
			if ( ( atbs = (BasicAttributes) dirContext.getAttributes(name)) == null ) {
				return null;
			}
			
			for (namingEnum  = atbs.getAll(); namingEnum.hasMoreElements();) {
				Object[]  values = null;
				attr = (BasicAttribute) namingEnum.next();				
								
				id   = attr.getID().toLowerCase();
				// Sized from the value count so multi-valued attributes keep every value.
				values = new Object[attr.size()];				
			
				int n = 0;
				for (enumeration = attr.getAll(); enumeration.hasMoreElements();) {
					values[n++] = enumeration.nextElement();
				}  
				attributeMap.put(id, values);
			}
			
			return attributeMap;
		} catch (NamingException ne ) {

		}		

		return null;
	}


	/**
	 * Binds as userName@emailDomain with the given password, then searches for that account under
	 * the naming context. Returns null when the bind or search fails (logged) or when no entry
	 * matches.
	 */
	public final LdapUser lookupUser ( String userName, String password, String emailDomain, String ldapUrl, String ldapNamingContext ) {
        String filter = null;
        
        try {                                        
            
        	String userAttribute = "sAMAccountName"  ;
        	String [] searchFor  = new String [] {"sn", "givenName", "mail"};
        	
        	// Create filter to search for user
        	filter = "(&(objectClass=user)(" + userAttribute + "=" + escapeFilterValue(userName) + "))";

        	// Create the search controls
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(searchFor);
            // Subtree scope finds the account anywhere below the naming context, not only among
            // its direct children.
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            // Determine the naming context to use, per specified by "ldapNamingContext"
        	String namingContext = ldapNamingContext;
        	
            // Form the URL of the LDAP server to connect to
            String ldapURL =  "ldap://" + ldapUrl + ":" + port;
            
            // Create the initial directory context
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapURL);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // The name is used unescaped here; a failed bind raises NamingException and ends in
            // the logged null.
            env.put(Context.SECURITY_PRINCIPAL, userName + "@" + emailDomain);
            env.put(Context.SECURITY_CREDENTIALS, password);
            
            // Now perform the search against the target username
            InitialLdapContext initalContext = new InitialLdapContext(env, null);         
            NamingEnumeration answer = null;
            try {
            String toSearch = namingContext;
            answer = initalContext.search(toSearch, filter, searchControls);
            
            Attributes attrs = null;
            
            // Takes the first result that carries attributes and ignores later matches.
            while(answer.hasMoreElements()) {
                SearchResult sr = (SearchResult)answer.next();
                Attributes attributes = sr.getAttributes();
                if(attributes != null) { 
                	attrs = attributes;
                	break;
                }
            }
            
            if ( attrs == null ) {
            	return null;
            }
            
            LdapUser ldapUser = new LdapUser();
            
            if ( attrs.get("givenName") != null ) {
            	// Attribute.toString() yields "id: value", so the prefix is stripped to leave the
            	// value.
            	ldapUser.givenName = stripLdapPrefix(attrs.get("givenName").toString());
            }
            if ( attrs.get("mail") != null ) {
                ldapUser.mail = stripLdapPrefix(attrs.get("mail").toString());            	
            }
            
            ldapUser.userName = userName;            
            return ldapUser;
            } finally {
            	// The nested finally closes the context even if closing the enumeration throws.
            	try {
            		if ( answer != null ) {
            			answer.close();
            		}
            	} finally {
            		initalContext.close();
            	}
            }
                        
        } catch ( NamingException e ) {
            LoggingFW.log (
            	40000, this, 
            	"Unable to connect to LDAP server. " + e.getMessage());            
        }
        
        return null;
    }

	// Escapes the characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value) {
		// A null name passes through as null, which the filter concatenation would render as the
		// text "null".
		if ( value == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for ( char ch : value.toCharArray() ) {
			switch ( ch ) {
			// Each special character becomes a backslash and two hex digits, so "a*(b)" becomes
			// "a\2a\28b\29". The backslash is escaped too, so input cannot supply its own escape
			// sequences.
			case '\\': sb.append("\\5c"); break;
			case '*':  sb.append("\\2a"); break;
			case '(':  sb.append("\\28"); break;
			case ')':  sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default:   sb.append(ch);
			}
		}
		return sb.toString();
	}

	private final static String stripLdapPrefix(String op) {
        if(op == null)
            return "";
        // Cuts at the first colon only when it is past position 0, so "mail: a@b" gives "a@b".
        // Text without a colon, or starting with one, is returned unchanged, and null gives an
        // empty string.
        int loc = op.indexOf(':');
        if(loc > 0)
            op = op.substring(loc + 1).trim();
        return op;
    }
	
}
