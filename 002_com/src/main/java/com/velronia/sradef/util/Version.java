/*
 * Parses a dotted version string and orders versions by its third, numeric token only, with the
 * highest build sorting first. The first two tokens never affect ordering.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TokenList;

/**
 *  This offers comparison of two software versions by their build number.
 *  Versions are listed as 1.1.998, and so on.
 */
public final class Version implements Comparable {

	private long buildNumber;

	/**
	 * With no string, buildNumber stays 0.
	 */
	public Version () {
	}
	
	/**
	 *  Creates a Version. The parameter is of the form 1.2.2, meaning major
	 *  version, minor version and numeric build number.
	 */
	public Version (final String version) {
        final TokenList token1 = new TokenList (version, ".");
    	
		/*
		 *  Combine first and second tokens
		 */ 
		final String majorMinor = token1.getToken (0) + "." + token1.getToken (1);
		
		/*
		 *  Build number is the third token
		 */
		final TokenList token2 = new TokenList (version, ".");
		// For "1.1.998", token 2 gives 998; a non-numeric third token throws
		// NumberFormatException.
		buildNumber = new Long (token2.getToken (2)).longValue ();
	}
	
    /**
     *  Higher build numbers sort first.
     */
    public int compareTo(final Object o) {
    	final Version v2 = (Version) o;
		// This never returns 0: equal build numbers compare as 1 in both directions.
		return (buildNumber > v2.buildNumber ? -1 : 1);
    }
}
