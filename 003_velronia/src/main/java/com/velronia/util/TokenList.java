/*
 * Splits a string once, at construction, into StringTokenizer tokens, so runs of delimiters give
 * no empty tokens, and serves them by position; a null input leaves the list empty.
 */
package com.velronia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
* Splits a string into tokens with <code>StringTokenizer</code> and gives access to them by index.
*/
public final class TokenList {
    
    private List list = new ArrayList(20);

    public TokenList ( String value, String delims ) {
        if ( value == null )
            return;
        
        StringTokenizer st = new StringTokenizer (value, delims);
        while (st.hasMoreTokens( )) {
            list.add (st.nextToken( ));
        }
    }
    public final String getItem( int n ) {
        // An index past the end returns the empty string instead of throwing; a negative index
        // ends in the catch below.
        if ( n >= list.size( ) )
            return "";
        try {
            if ( list.get(n) == null )
                return "";
            else
                return (String)list.get(n);
        } catch ( IndexOutOfBoundsException idx ) {
            return "";
        }
    }
    public final int size( ) {
        return list.size( );
    }
    
}
