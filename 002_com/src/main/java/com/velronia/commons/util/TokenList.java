package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class parses a string for tokens.  The tokens, if any, can be retrieved
 * back from this class using the <code>getToken</code> method.  Reference to
 * all tokens may also be gained using the <code>getTokens</code> method.
 *
 */
public final class TokenList {
    private List tokens = new ArrayList(20);
    private String delimiter;

    /**
     * Initialize <code>tokens</code> with tokens taken from the list, using
     * the given delimiter.
     *
     * @param rawList
     * @param delimiter
     */
    public TokenList(final String rawList, final char delimiter, boolean keepBlankTokens) {
	// A null or empty rawList yields no tokens, yet the delimiter is still recorded.
	this.delimiter = String.valueOf(delimiter);
	if (rawList == null || rawList.length() == 0)
	    return;

	//in case we encounter blank tokens
	StringBuffer token = new StringBuffer(64);

	char in[] = rawList.toCharArray();
	for (int i = 0; i < in.length; i++) {
	    if (in[i] == delimiter) {
		// Adjacent delimiters give empty tokens only when keepBlankTokens is set. Otherwise the
		// empty token is skipped.
		if (token.length() > 0 || keepBlankTokens) {
		    tokens.add(token.toString());
		    token.setLength(0); //reset for next token
		}
	    } else {
		token.append(in[i]);
	    }
	}
	// Always adds the last token, even when empty. Example: "a,b," gives "a", "b" and "".
	tokens.add(token.toString()); //add the final token
    }

    /**
     * Initialize <code>tokens</code> with tokens taken from the list, using
     * the given delimiter characters.  Blank tokens are skipped.
     *
     * @param rawList
     * @param delimiter
     */
    public TokenList(final String rawList, final String delimiter) {
	// make sure rawList is not null
	if (rawList == null)
	    return;
	this.delimiter = delimiter;

	// Every character of delimiter separates tokens, and empty tokens never appear. A null rawList
	// leaves delimiter null.
	StringTokenizer stringtoken = new StringTokenizer(rawList, delimiter);
	while (stringtoken.hasMoreTokens()) {
	    this.tokens.add(stringtoken.nextToken());
	}
    }

    /**
     * Initialize <code>tokens</code> with tokens taken from the list, using the
     * whole given string as the delimiter.
     *
     * @param rawList
     * @param delimiter
     * @param dummy
     */
    public TokenList(final String rawList, final String delimiter, byte dummy) {
	this.delimiter = delimiter;
	// make sure rawList is not null
	if (rawList == null)
	    return;

	int fromIndex = 0;
	int len = rawList.length();
	int pos = 0;
	while ((fromIndex = pos) < len) {
	    // A delimiter at index 0 is not split off, so "::a" with "::" yields "::a". A trailing
	    // delimiter adds no empty token: "a::b::" gives "a" and "b".
	    if ((pos = rawList.indexOf(delimiter, fromIndex)) > 0) {
		this.tokens.add(rawList.substring(fromIndex, pos));
		pos = pos + delimiter.length(); //increment by the lingth of the delimiter
	    } else {
		this.tokens.add(rawList.substring(fromIndex));
		break; //end of stream reached
	    }
	}
    }
    
    /**
     * Converts this tokenList to an array.  
     * 
     * @return
     */
    public final String[] toArray() {
        return toArray(false); 
    }
    
    /**
     * Converts this tokenList to an array.  
     * 
     * @param nullToBlank If true, then all null objects will be set to ""
     * @return
     */
    public final String[] toArray(boolean nullToBlank) {        
        // The nullToBlank path goes through getToken, so nulls become "".
        if (nullToBlank) {
            String retVal[] = new String[tokens.size()]; 
            for (int i = 0; i < tokens.size(); i++) {
                retVal[i] = this.getToken(i);
            }
            return retVal;
        } else {
            String retVal[] = new String[1];
            return (String[])tokens.toArray(retVal);    
        }
    }

    
    /**
     * Joins all tokens after the given index, separated by the delimiter.
     *
     * @param i
     * @return
     */
    public final String joinFrom(int i) {
	StringBuffer sb = new StringBuffer(1024);
	int n = this.size();
	// Starts after index i. Example: tokens a, b, c with "," and joinFrom(0) gives "b,c".
	for (int i1 = i + 1; i1 < n; i1++) {
	    if (i1 == n - 1)
		sb.append(this.getToken(i1));
	    else
		sb.append(this.getToken(i1)).append(this.delimiter);
	}
	return sb.toString();
    }
    
    /**
     * Returns the token at the passed index.  Returns an empty string if the
     * token at the given index is null or if the token has not been added
     * to this object.
     *
     * @param index The zero-based location where the token to be returned is
     * located at.
     *
     * @return The stringified token or an empty string if one could not be found
     */
    public final String getToken(int index) {
	if (index >= tokens.size()) {
	    return "";
	}
	// A negative index reaches get() and its exception is caught, so every out-of-range index
	// yields "".
	try {
	    if (tokens.get(index) == null)
		return "";
	    else
		return (String) tokens.get(index);
	} catch (IndexOutOfBoundsException iobe) {
	    return "";
	}
    }

    /**
     * If the value at the given location is null, empty or blank, then the
     * defaultValue is returned.  Otherwise, the genuine value is returned
     *
     * @param index The zero based index to retrieve
     * @param defaultValue This is what is returned if the value at the given
     * index is invalid (empty, null, blank)
     *
     * @return
     */
    public final String getTokenOrDefault(int index, String defaultValue) {
	String value1 = null;
	// getToken never returns null, so only an empty token gives the default. A token of spaces is
	// returned unchanged.
	if ((value1 = getToken(index)) == null || value1.length() == 0) {
	    return defaultValue;
	} else {
	    return value1;
	}
    }

    /**
     * Returns the number of tokens presented to this object.
     * @return
     */
    public final int size() {
	return this.tokens.size();
    }

    /**
     * Returns a reference to the <code>List</code> that holds all
     * the tokens retrieved from a delimitable string.
     *
     * @see #getToken(int)
     *
     * @return
     */
    public final List getTokens() {
	// This is the live internal list. Changes made through it show in getToken and size.
	return this.tokens;
    }

    /**
     * Same result as toArray(true).
     */
    public final String[] toStringArray() {
        int n = this.size();
        String result[] = new String[n];
        for (int i = 0; i < n; i++) {
            result[i] = getToken(i);
        }
        return result;
    }    
}
