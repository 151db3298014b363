/*
 * Makes HTTP requests through HttpURLConnection and carries a session cookie from one request to
 * the next. openConnection2 sets proxy authorization, cookie, content type and user agent from
 * system properties and the stored cookie. download streams a response into a file through
 * saveResponse. post sends form fields and keeps any JSESSIONID the server returns for later
 * connections made by this instance. The static helpers decrypt Base64-wrapped AES text, write an
 * int as four big-endian bytes, extract a regex match and split strings into tokens. They share no
 * state with the request methods.
 */
package com.velronia.http;

import com.velronia.exception.CryptoException;
import com.velronia.utils.Base64Codec;
import com.velronia.utils.MiscUtils;
import com.velronia.utils.TokenCache;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Main service for making requests to the URL
 */
public class HttpClient {

    /**
     * openConnection2 sends this value as the Cookie header when it is non-empty. post replaces it
     * with the JSESSIONID=... token found in a Set-Cookie response header.
     */
    private String sessionCookie;

    public HttpClient(){}

	public HttpClient(String JSessionId) {
		this.sessionCookie = JSessionId;
	}

    /**
     * Saves the response body to a file.
     * @param path File to be created (downloaded)
     * @param conn HttpExchange holding the connection and the stream to read the contents from
     * @param readListener ReadListener to report back reads; may stop the download
     * @param resume If set, the file is appended to
     * @return true if the response was saved, false if the response code is not 2xx
     * @throws IOException If IO error occurs
     */
 
private boolean saveResponse(final File path, final HttpExchange conn, final ReadListener readListener,	boolean resume) throws IOException {
						
						int readCount;
						FileOutputStream fout = null;
						BufferedOutputStream out = null ;
						
						long total = 0 ;
						
						// only successful responses are saved
						if( conn.connection.getResponseCode()<200 ||      conn.connection.getResponseCode()>=300	)
							return false ;
						
						String totalBytes ;
						if( ( totalBytes = conn.connection.getHeaderField("X-SynContentLength"))!=null && MiscUtils.isNumeric(totalBytes))
								Long.parseLong(totalBytes);
						
						long actual_content_length_in_response = conn.connection.getContentLength();
						
						 // The file is opened only after the status check, so a non-2xx response
						 // leaves an existing file untouched.
						 fout = new FileOutputStream(path, resume);
						
						out = new BufferedOutputStream(fout);	

						// With resume set, the stream appends, and total starts from the current
						// file length, so the logged count covers the whole file. Resuming a
						// 1000-byte file and reading 500 bytes logs 1500.
						if(resume)
							total = path.length();
						
        try {

        	byte[] buf = new byte[4096];

        	while (true) {

        			// Each pass reads up to 4096 bytes until the end of the stream. Each chunk is
        			// written before the listener is asked, so the last chunk is kept even when
        			// the listener stops the download.
        			if ((readCount = conn.stream.read(buf)) == -1)
        				break;		
        			total += readCount;
        			out.write(buf, 0, readCount);

					// When the listener returns false, the loop ends early and the method still
					// returns true.
					if (readListener != null && !readListener.shouldContinue(readCount))
						break;
			}

        	return true;

        } catch (IOException e) {
            throw e ;
        } finally {
			// The byte count is logged and both file streams are closed on success and on error.
			// The connection's input stream is left for the caller to close.
			LoggingFW.log(10000, this, "Total bytes download: " + total);
			
			out.flush();
            out.close();
    		fout.close();
        }
	}

    /**
     * Downloads the given URL into a file.
     * @param path File to be created (downloaded)
     * @param url URL to be downloaded
     * @param readListener ReadListener to report back reads, may be null
     * @param resume If set, the file is appended to
     * @return true if the response was saved, false if the response code is not 2xx
     * @throws IOException If IO error occurs
     */
    public final boolean download(File path, String url, ReadListener readListener, boolean resume) throws IOException {
        // Type 3 opens the connection without a request body. getInputStream sends the request,
        // and for error statuses HttpURLConnection throws IOException here before saveResponse can
        // check the code.
        HttpURLConnection conn = openConnection2(url, 3);
        HttpExchange exch = new HttpExchange(this);
        exch.connection = conn;
        exch.stream = conn.getInputStream();
        exch.writer = null;
        try {
            return saveResponse(path, exch, readListener, resume);
        } finally {
            // The response stream is closed here whatever saveResponse does, because saveResponse
            // closes only the file streams.
            exch.stream.close();
        }
    }

    /**
     * A covenient method for opening an HTTP Connection with proxy authorization, session cookie, content type and user agent set.
     * @param url URL to be connected (entire URL should be given, e.g. http://...)
     * @param connectionType 1 for binary post, 2 for form post, 3 for a request without a body
     * @return an instance of HTTPURLConnection
     * @throws IOException If IO error occurs
     */
    public final HttpURLConnection openConnection2(String url, int connectionType) throws IOException {

    	URL u = new URL(url);
    	HttpURLConnection connection = (HttpURLConnection) u.openConnection() ;
    	
		// Proxy credentials are sent only when http.proxyHost is set and both the user and
		// password properties are non-empty. They go as a Basic header holding the Base64 of
		// "user:password".
		if(getProxyHost()!=null && getProxyHost().trim().length()>0) {
			if(getProxyUser().length()>0 && getProxyPassword().length()>0) {
				
				String propStr = getProxyUser()+":"+getProxyPassword();
				String encodedPropStr = new String(Base64Codec.encode(new String(propStr).getBytes()));
				
				connection.setRequestProperty("Proxy-Authorization", "Basic "+encodedPropStr);
			}	
			
		}	
    	connection.setDoInput(true);
    	

    	if (connectionType != 3) // type 3 sends no request body
    		connection.setDoOutput(true);

    	// Caching is turned off for this connection, and also as the default for URLConnections
    	// created later.
    	connection.setUseCaches(false);
    	connection.setDefaultUseCaches(false);

		if(sessionCookie!=null && sessionCookie.length()>0)
			connection.setRequestProperty("Cookie", sessionCookie);
		
    	if (connectionType == 1)
    		connection.setRequestProperty("Content-Type",	"application/octet-stream");

    	else if(connectionType == 2 )
        	connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		

		// the user agent is only set when given as a system property
		String userAgent;
		if( ((userAgent = System.getProperty("velronia.http.user.agent", ""))).length() > 0)
			connection.setRequestProperty("user-agent", userAgent );

        return connection;
    }
    
    private static String getProxyHost() {
    	return System.getProperty("http.proxyHost", "");
	}
   	
    private static String getProxyPassword() {
    	return System.getProperty("velronia.http.proxy.pwd", "");
	}
   	
    private static String getProxyUser() {
    	return System.getProperty("velronia.http.proxy.user", "");
	}


    public final String getSessionCookie() {
		return sessionCookie;
	}
    
    

  /**
   * Sends form related data to the server.
   * 
   * @param url URL to post to
   * @param params Map parameter set
   * @param encoding Encoding to be used for getting the response bytes (this is server dependnet) 
   * @return Server response
   * @throws IOException
   */
    public final String post(String url, final Map params, final String encoding) throws IOException {
    	int timeout = 0;
        final HttpURLConnection conn = openConnection2(url, 2);
        if(timeout>0)
        	conn.setReadTimeout(timeout);
        HttpExchange exch = null;
        
        OutputStreamWriter wr = null;
		String v;
		
		// Each key and value is URL-encoded as UTF-8 and joined as k=v pairs with "&", in the
		// map's iteration order, so {a: "x y"} becomes a=x+y. Keys and values must be Strings, and
		// a null value makes URLEncoder throw.
		Iterator itr = params.keySet().iterator();
		StringBuffer data = new StringBuffer();
		String key;
		while(itr.hasNext()) {
			key = (String)itr.next();
			v = (String)params.get(key);
			if(data.length()>0)
				data.append("&");
				
			  data.append(URLEncoder.encode(key, "UTF-8"))
		       .append("=")
		       .append(URLEncoder.encode(v, "UTF-8"));
		}
		
        // The writer uses the platform default charset, which does not change the body because the
        // encoded text is plain ASCII.
        wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(data.toString());
        wr.flush();

        exch = new HttpExchange(this);
        exch.connection = conn;
        exch.stream = conn.getInputStream();
        exch.writer = wr;

        int rcode = exch.getConnection().getResponseCode();
		
        BufferedReader reader;
        StringBuffer responseFromTheServer = new StringBuffer();

        String line;
        if(encoding!=null)
        	reader = new BufferedReader(new InputStreamReader(exch.getStream(), encoding));
        else
        	reader = new BufferedReader(new InputStreamReader(exch.getStream()));
		
		// Lines are joined again with CRLF whatever line endings the server sent, so a non-empty
		// response always ends with \r\n.
		while ((line = reader.readLine()) != null)
			responseFromTheServer.append(line).append("\r\n");
        
        // keep the session cookie from the response for the next requests
        String tempJsessionID = null;
        String cookie = exch.getConnection().getHeaderField("Set-Cookie");
        // The Set-Cookie value is searched without regard to case for JSESSIONID up to a space or
        // semicolon. "JSESSIONID=ab12; Path=/" stores "JSESSIONID=ab12", and when nothing matches
        // the previous cookie stays.
        if ((cookie != null) && (cookie.length() != 0)	&& (tempJsessionID = HttpClient.extractMatchLogged( cookie, "JSESSIONID=[^ ;]*")) != null
				&& tempJsessionID.length() > 0
				) {
			LoggingFW.log(10000, this, "JSESSIONID received");
			sessionCookie = tempJsessionID;
		}
        
        
        reader.close();
        exch.close();

		return responseFromTheServer.toString();
    }	

	
	/**
	 * Decrypts a Base64 encoded AES string.
	 * @param data Base64 encoded encrypted string
	 * @param sharedKey key used for decryption
	 * @return decrypted string
	 * @throws CryptoException
	 *             if failed to decrypt
	 */
	
	public final static String decrypt( String data, String sharedKey) throws CryptoException {
		// Input shorter than the key is rejected before any cipher work. A null sharedKey throws
		// NullPointerException here rather than CryptoException.
		if(data==null || data.length() < sharedKey.length())
			throw new CryptoException("Length of encrypted string is less than expected");

		byte[] ret = null;
		
		try {
			// The UTF-8 bytes of the key are used directly, so the key must encode to 16, 24 or 32
			// bytes for AES. Any other length, or a padding failure in doFinal, comes out as
			// CryptoException through the catch below.
			final SecretKeySpec skeySpec = new SecretKeySpec( sharedKey.getBytes("utf-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			ret = cipher.doFinal(Base64Codec.decode((data.toCharArray())));

    	} catch (Exception e) {
    		throw new CryptoException(e.getMessage(), e);
    	}
		
		// The plaintext bytes become a String in the platform default charset.
		return new String(ret);
	}


    public static void writeInt(OutputStream out, int integer) throws IOException {

        // Writes the int big-endian, high byte first, so 258 (0x00000102) becomes 00 00 01 02.
        // Each cast keeps only the low eight bits, so >> and >>> give the same bytes.
        byte[] network_4_bytes = new byte[4];
        network_4_bytes[0] = (byte) ((integer >>> 24));
        network_4_bytes[1] = (byte) ((integer >> 16)); 
        network_4_bytes[2] = (byte) ((integer >> 8)); 
        network_4_bytes[3] = (byte) ((integer)); 
        out.write(network_4_bytes);                                                     
    }
    
    
    /**
     * Returns the first match of the regular expression (case insensitive); logs in case the expression is invalid.
     * @param content content to be parsed
     * @param regex regular expression
     * @return extracted string or an empty string
     */
    public static String extractMatchLogged(String content, String regex) {
        
        // A TokenCache key labelled with the regex is created before the match and released right
        // after it, so the pair covers only the extraction.
        String tokenAtTokenCache = TokenCache.getInstance().createKey("Regex Extract - " + regex, false);
        String extractedStr  = extractMatch(content, regex , 1);
        TokenCache.getInstance().releaseKey(tokenAtTokenCache);
        return extractedStr;
    }
    
    /**
     * Returns the first match of the regular expression (case insensitive); logs in case the expression is invalid.
     * @param text text to be parsed
     * @param regex regular expression
     * @param group not used, the whole match is returned
     * @return extracted string or an empty string
     */
    public static String extractMatch(String text, String regex, int group) {
        try
        {
        	// The whole first match is returned, found without regard to case. For example, "a
        	// JSessionId=x;" with JSESSIONID=[^ ;]* gives "JSessionId=x".
        	Pattern pattern = Pattern.compile(regex , Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);

            boolean foo = false;; 

            if(!( foo =  matcher.find()))
                return "";
            else
            return text.substring(matcher.start() , matcher.end());
        }
        catch (PatternSyntaxException e)
        {
        	// set the following system property if you want to see the stack trace
        	if(System.getProperty("display.stack.trace.4.incorrect.regex","false").equals("true"))
        		LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while EXTRACTing", e);
        	else        		
        		LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while EXTRACTing");

        	// An invalid pattern returns the same empty string as no match, so only the log tells
        	// the two cases apart.
        	return "";
        }
        
    }
    

	/**
	 * Splits the string into tokens; empty tokens are skipped. If pDelimiter is null, the text is split on white space.
	 * @param  pText The text which is to be split
	 * @param  pDelimiter The delimiter characters, or null to split on white space
	 * @return An array of the string pieces, an empty array for an empty text, null for a null text
	 */
	public static String[] splitTokens(String pText, String  pDelimiter)
	{
		// All three loops work the same way. currStart marks where a token begins, currEnd scans
		// ahead, and yetToComplete records that a non-delimiter has been seen, so runs of
		// delimiters produce no empty tokens. For example, ",a,,b" with "," gives [a, b].
		int num = 1, currStart = 0, currEnd = 0;
		boolean notDone = true, isUsingWhiteSpace = false;;
		
		// num counts up from 1 and never equals -1 here, so the branch that would put the rest of
		// the text into the last piece is never taken.
		int maxPieces = -1;// there was no limit given by the user
		
		if(pText == null)
			return null;
		
		if(pText.length()==0)
			return org.apache.commons.lang.ArrayUtils.EMPTY_STRING_ARRAY;
		
		List<String> v = new ArrayList<String>();
		
		boolean yetToComplete = false;
		
		// A null delimiter splits on any Character.isWhitespace character, so " a\tb " gives [a,
		// b].
		if(pDelimiter == null) {
			currEnd = 0;
			while(notDone && currEnd < pText.length())
			{
				if(Character.isWhitespace(pText.charAt(currEnd)))
				{
					if(yetToComplete)
					{

						if(num++ == maxPieces)
							currEnd = pText.length();
						
						v.add(pText.substring(currStart, currEnd));
						yetToComplete = false;
					}

					currStart = ++currEnd;
				}
				else
				{
					yetToComplete=true;
					++currEnd;
				}
			}
		} else if (pDelimiter.length()==1) {
			
			// A single delimiter character is compared directly, without a search through a
			// string.
			char c = pDelimiter.charAt(0);
			// single character delimiter
			while(notDone && currEnd < pText.length())
			{
				if(pText.charAt(currEnd) == c)
				{
					if(yetToComplete)
					{

						if(num++ == maxPieces)
							currEnd = pText.length();
						
						v.add(pText.substring(currStart, currEnd));
						yetToComplete = false;
					}

					currStart = ++currEnd;
				} else {
					yetToComplete=true;
					++currEnd;
				}
			}
		} else {
			while(notDone && currEnd < pText.length())
			{
				// A longer delimiter string is treated as a set of characters, and any one of them
				// ends a token, so "; " splits "a; b;c" into [a, b, c].
				if(pDelimiter.indexOf(pText.charAt(currEnd)) >=0)
				{
					if(yetToComplete)
					{
						if(num++ == maxPieces)
							currEnd = pText.length();
						v.add(pText.substring(currStart, currEnd));
						yetToComplete = false;
					}
					currStart = ++currEnd;
				} else {
					yetToComplete=true;
					++currEnd;
				}
			}

		}
		// A token still open at the end of the text is added here, because the loops add a token
		// only when a delimiter follows it.
		if(yetToComplete)
			v.add(pText.substring(currStart, currEnd));

		return (String[])(v.toArray(new String[v.size()]));
	}
	

    
}
