package com.velronia.commons.net.links;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchRange;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class LinkRewriter {

	
	
	private String resolveUrl( URL baseUrl, String url ) {
		
		// If this already a valid URL, then nothing to do
		try {
			new URL( url );
			return url;
			
		} catch (MalformedURLException e) {
			
			// Try to resolve it
			try {				
				return baseUrl.toURI().resolve( url ).toString();
				
			} catch( Exception ex ) {
				
				LoggingFW.log( 30000, this, "Invalid URL encountered: " + url + ". Error: " + ex.getMessage() );
				return url;
			}
		}
	}

	/**
	 * Scans from just past the name. A quoted value runs from after the opening quote to the
	 * closing one; an unquoted one runs from its first character up to white space or '>'. The match stays
	 * incomplete if the text ends first.
	 */
	private static MatchRange parseAttribute( String attrName, String text, int offSetOfAttrInText, StringBuffer retBuff ) {
		
		// States: 1 = before '=', 2 = after '=', 3 = inside a quoted value
		int state = 1;
		MatchRange match = new MatchRange();
		
		// Step 1: skip the attribute name (href, action, src, etc.)
		for( int i = offSetOfAttrInText + attrName.length(); i < text.length(); i++ ) {

			char c = text.charAt( i );
			switch( c ) {
			
				case '"':
				case '\'':			// A quote opens or closes the value
					if( state == 2 ) {
						state = 3;
						match.setStart( i + 1 );
					} else if( state == 3 ) {

						match.setEnd( i );
						return match;
					}
					break;
					
				case '=':		// Starts the value, or is copied when inside a quoted value
					if( state == 1 ) {
						
						state = 2;
					} else if( state == 3 ) {
					
						retBuff.append( c );
					}
					break;
					
				case '\n':
				case '\r':		// White space is kept inside a quoted value and ends an unquoted one
				case ' ':
					
					if( state == 3 ) {
						
						retBuff.append( c );
					} else if( state == 2 && retBuff.length() > 0 ) {

						match.setEnd( i );
						return match;
					}
					break;
					
				case '>':
					
					if( state == 3 || state == 2 ) {

						match.setEnd( i );
						return match;
					}
					break;
					
				default:
					
					if( state == 3 || state == 2 ) {

						// Spaces after '=' leave retBuff empty, so the start lands on the value's
						// first character.
						if( state == 2 && retBuff.length() == 0 ) {
							
							match.setStart( i );
						}
						
						retBuff.append( c );
					}
					break;
			}
		}
		
		return match;
	}
	
	private String rewriteAttribute( String attrName, URL baseUrl, String text ) {

		StringBuffer buffer 	= new StringBuffer( text.length() + 1000 );
		String textToParse		= text.toLowerCase();
		
		int beginAt = 0, pos;
		// Matching runs on the lowercased text, so HREF is found too. The leading space in the
		// name keeps, for example, "data-src" from matching " src".
		while( ( pos = textToParse.indexOf( attrName, beginAt ) ) != -1 ) {
			
			// Step 1: Copy the previous segment to the output buffer
			buffer.append( text.substring( beginAt, pos ) );

			// Step 2: Now parse the current segment
			StringBuffer url 					= new StringBuffer( 512 );
			MatchRange m = parseAttribute( attrName, textToParse, pos, url );
			if( m.isComplete() ) {
				
				// Resolve the URL
				String resolvedUrl = resolveUrl( baseUrl, text.substring( m.getStart(), m.getEnd() ) );
				
				// Copies the name, '=' and any opening quote as they are. The closing quote
				// survives because beginAt resumes at the match end.
				buffer.append( text.subSequence( pos, m.getStart() ) );
				buffer.append( resolvedUrl );

				// Now prepare to include the remaining part of the text
				beginAt = m.getEnd();
				
			} else {

				// Leave as it is
				buffer.append( text.substring( pos ) );
				
				// Save the text preceding the attribute to a file so that we can analyze
				try {
					File file = File.createTempFile( "parserText", "htm" );
					CommonUtils.writeToFile( file, textToParse.substring( 0, pos ) );
					LoggingFW.log( 40000, this, "Unable to parse value for " + attrName + ". Text position = " + pos + ". Partial file saved to: " + file );
					file.deleteOnExit();
					
				} catch( IOException e ) {
					
					LoggingFW.log( 40000, this, e.getMessage(), e );
				}
				return buffer.toString();
			}
		}
		
		// Copy the remaining part of the text
		buffer.append( text.substring( beginAt ) );
				
		return buffer.toString();
	}
	
	/**
	 * This method fixes the links to other URLs and converts them to fully 
	 * qualified URL as needed. 
	 *  
	 * @param baseUrl The URL of the page being parsed. This URL is used to resolve all relative URLs
	 * @param text The text to be parsed
	 *  
	 * @return The substituted text in which all relative URLs will be resolved
	 */
	public final String rewriteLinks( URL baseUrl, String text ) {
	
		// Each pass rescans the previous output; URLs already made absolute stay as they are.
		text = rewriteAttribute( " href",			baseUrl, text );
		text = rewriteAttribute( " src",			baseUrl, text );
		text = rewriteAttribute( " action",			baseUrl, text );
		text = rewriteAttribute( " background",		baseUrl, text );
		
		return text;
	}

	
}
