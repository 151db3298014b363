/*
 * Looks up directory information over plain LDAP on a fixed port. getNamingContexts binds
 * anonymously and reads the naming contexts from the server's root entry through getAttributeMap.
 * findUser binds as the given user, searches for a user entry, and copies selected attributes into
 * an LdapUser. It uses escapeFilterValue to build the search filter and extractValue to strip the
 * attribute-name prefix from each attribute's string form.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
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

public final class LdapDirectory {
	private int port = 389;

	public LdapDirectory() {
		new Placeholder();
	}

	/**
	 * Returns the part after the first ':', trimmed. If there is no ':' the
	 * value itself is returned; null gives an empty string.
	 * 
	 * @param value
	 * @return extracted value
	 */
	private static String extractValue(String value) {
		if (value == null) {
			return "";
		}
		int p = value.indexOf(':');
		if (p > 0) {
			return value.substring(p + 1).trim();
		}
		return value;
	}

	/**
	 * Escapes characters that have a special meaning in an LDAP search filter.
	 * 
	 * @param value
	 * @return escaped value, null if value is null
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each special character becomes a backslash and its two-digit hex code. For example,
		// "a*(b" becomes "a\2a\28b", so user input cannot add wildcards or nested filter terms.
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}


	/**
	 * Returns a list of naming contexts associated with the LDAP host
	 *   
	 * @param serviceProvider LDAP host name
	 * @return List of naming context strings. Cannot be null. But can be empty.
	 * 
	 * @throws VelroniaException
	 */
    public final List getNamingContexts(String serviceProvider) throws VelroniaException {
        String url;
        Set namingContexts = new HashSet();
        url = "ldap://" +  serviceProvider + ":" + port;
        
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Anonymous bind, because the root entry is read before any user credentials are known.
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		env.put(Context.PROVIDER_URL, url);					
		
		// The naming context is read from the attributes of the root DSE
		DirContext  ctx;
		Object[] vals;
		env.put("java.naming.referral", "follow");
        try {
        	ctx = new InitialDirContext(env); 
        	// The empty name addresses the root entry. getAttributeMap lowercases attribute IDs,
        	// which is why the lookups below use lowercase keys.
        	Hashtable ht = getAttributeMap("", (InitialDirContext)ctx);
        	// The default naming context wins. The root domain context is used only when the
        	// default is absent, and a null or failed attribute map yields an empty list.
        	if (ht != null && ht.get("defaultnamingcontext") != null) {
        		vals = (Object[])ht.get("defaultnamingcontext");
        	} else if (ht != null && ht.get("rootdomainnamingcontext") != null) {
        		vals = (Object[])ht.get("rootdomainnamingcontext");
        	} else {
        		vals = null;
        	}
	        ctx.close();
        } catch (NamingException e) {
            // Connection and lookup failures surface as VelroniaException carrying only the
            // message, while an empty result is not an error.
            throw new VelroniaException(e.getMessage()); 
        }        
        
		if (vals != null) {
			for (int i=0; i< vals.length; i++) {
			    namingContexts.add(((String)vals[i]).trim());
			}
		}
		
		// The set removes duplicate trimmed values, so the returned list has no defined order.
		List l = new ArrayList();
		l.addAll(namingContexts);	
		return l;
    }
	
	 private static Hashtable getAttributeMap(String objectName, DirContext ctx) {
	        Hashtable attributeMap = new Hashtable();
	        try {
	            BasicAttributes attrs = (BasicAttributes) ctx.getAttributes(objectName);
	            if (attrs == null) {
	                return null;
	            }
	            for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
	            	BasicAttribute attr = (BasicAttribute) ae.next();
	                String attrId = attr.getID().toLowerCase();
	                Object[] values = new Object[attr.size()];
	                int i = 0;
	                // The array is sized from attr.size(), and the loop fills one slot per
	                // enumerated value.
	                for (Enumeration vals = attr.getAll(); vals.hasMoreElements(); i++) {
	                    values[i] = vals.nextElement();
	                }
	                attributeMap.put(attrId, values);
	            }
	        } catch (NamingException namEx) {
	            // Any naming failure is reported as null, just like a missing attribute set, so
	            // callers cannot tell the two apart.
	            return null;
	        }
	        return attributeMap;
	}    
	    
	
	/**
     * Binds to the LDAP server with the given credentials and looks up the user.
     * 
     * @param uName user name as in sAMAccountName, or an e-mail address
     * @param pwd password
     * @return User object, null if not found or credentials are invalid
     *
     */
    public final LdapUser findUser(String uName, String pwd, String domain, String serviceProvider, String filter) {
    	String url, principal, attrName, userInitials;
    	String searchAttr[] = new String[]{"sn", "givenName", "mail", "proxyaddresses"};
    	
        try {
        	// The caller's filter argument is used as the search base, not as a filter expression.
        	String namingContext = filter;
        	userInitials = uName;
            attrName = "sAMAccountName";
            // E-mail login is on unless the system property allow.email.login.for.ldap is set to
            // something other than "true". When it applies, only the local part goes into the bind
            // principal, and the search matches on mail.
            if (SmtpMailer.isValidEmail(uName) && System.getProperty("allow.email.login.for.ldap", "true").equals("true")) {
            	uName = SmtpMailer.getLocalPart(uName);
            	attrName = "mail";
            }        	
        	
        	// The search filter uses the value exactly as entered, even when the principal below
        	// uses only the local part.
        	String searchFilter =  "(&(objectClass=user)("+ attrName + "=" + escapeFilterValue(userInitials) + "))";
        	
    		SearchControls constraints = new SearchControls();
    		constraints.setReturningAttributes((String[])searchAttr);
    		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    		
    		url = "ldap://" + serviceProvider + ":" + port;
    		// With domain "corp", user "jo" binds as "jo@corp". A wrong password makes the context
    		// constructor throw, which is caught below.
    		principal = uName + "@" + domain;
    		
    		Hashtable env = new Hashtable();
    		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    		env.put(Context.PROVIDER_URL, url);					
    		env.put(Context.SECURITY_AUTHENTICATION, "simple");
    		env.put(Context.SECURITY_PRINCIPAL, principal);
    		env.put(Context.SECURITY_CREDENTIALS, pwd);
    		
    		InitialLdapContext ctx = new InitialLdapContext(env, null);
    		NamingEnumeration results = ctx.search(namingContext, searchFilter, constraints);
    		Attributes attributes = null;
    		// Only the first result that has attributes is used, and any later matches are
    		// ignored.
    		while (results.hasMoreElements()) {
    			SearchResult sr = (SearchResult) results.next();
    			attributes = sr.getAttributes();
    		    if( attributes != null) {
    		    	break;
    		    }
    		}
    		
    		if(attributes == null){
    			return null;
    		}
    		
    		LdapUser user = new LdapUser();
    		String s;
    		if (attributes.get("givenName") != null) {
    			s = extractValue(attributes.get("givenName").toString());
    			user.givenName = s;
    		}
    		if (attributes.get("proxyAddresses") != null) {
    			s = extractValue(attributes.get("proxyAddresses").toString());
    			// The attribute's string form lists its values after one prefix and separated by
    			// commas. Each piece is stripped again, so "SMTP:x" is stored as "x".
    			String[] pa = s.split(",");
                for (int i = 0; i < pa.length; i++) {
                	s = extractValue(pa[i]);
                    user.proxyAddresses.add(s);
                }
    		}
    		if (attributes.get("mail") != null) {
    			s = extractValue(attributes.get("mail").toString());
    			user.mail = s;
    		}
    		// The username is the value typed at login, not a value read from the directory.
    		user.userName = userInitials;
    		
    		return user;
        } catch (NamingException nex){
        	LoggingFW.log(40000, this, "Unable to connect to LDAP server. " + nex.getMessage());
        	return null;
        }
    }	
}
