package com.velronia.http;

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

import shared.lang.text.util.App;
import com.velronia.util.RequestTracker;
import com.velronia.util.Utils;
import com.velronia.util.log.Logger;

/**
 * Small HTTP client that downloads files and posts forms, keeping the session cookie between requests.
 */
public class HttpClient {
    /**
     * Cookie sent with each request; updated from the JSESSIONID of a form post response.
     */
    private String cookie = null;
    /**
     * No Cookie header is sent until a form post response supplies a JSESSIONID.
     */
    public HttpClient() {}
    /**
     * A null or empty cookie sends no Cookie header, the same as the no-argument constructor.
     */
    public HttpClient(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Downloads a file from the given <code>url</code> to <code>file</code>.
     * @param file to download to
     * @param url from where the file is to be downloaded
     * @param listener listener that be notified as bytes are received; returning false stops the download. Can be null if application does not need to be notified.
     * @return false if the server did not answer with a 2xx status, true otherwise
     * @throws IOException
     */
    public final boolean downloadFile(File file, String url, DownloadListener listener) throws IOException {
        // Overwrites any existing file.
        return downloadFile(file, url, listener, false);
    }
    /**
     * Downloads a file from the given <code>url</code> to <code>file</code>.
     * @param file to download to
     * @param url from where the file is to be downloaded
     * @param listener listener that be notified as bytes are received; returning false stops the download. Can be null if application does not need to be notified.
     * @param append if true, and if file exists, it will be appended from the end
     * @return false if the server did not answer with a 2xx status, true otherwise
     * @throws IOException
     */
    public final boolean downloadFile(File file, String url, DownloadListener listener, boolean append) throws IOException {
        // Mime type 3 sets no Content-Type. Asking for the output stream makes HttpURLConnection
        // send the request as a POST with an empty body.
        HttpURLConnection hucConn   = openConnection2(url, 3);
        OutputStreamWriter wr       = new OutputStreamWriter(hucConn.getOutputStream( ));
        HttpExchange request        = new HttpExchange (this);
        request.connection          = hucConn;
        // HttpURLConnection throws an IOException here for status 400 and above, so those
        // responses reach the caller as exceptions. Only 1xx and 3xx statuses lead to the false
        // return.
        request.input               = hucConn.getInputStream( );
        request.writer              = wr;
        long bytes                  = 0;
            
        if ( request.connection.getResponseCode( ) >= 200
                    && request.connection.getResponseCode( ) < 300 ) {
            // A numeric X-SynContentLength takes precedence over Content-Length. A value that is
            // not a valid long leaves the Content-Length value, which is -1 when the server sends
            // none.
            String sourceSize       = request.connection.getHeaderField("X-SynContentLength");
            long fileSize           = request.connection.getContentLength( );    // returns -1 if content length is not available
            boolean sourceIsLong    = sourceSize != null && Utils.isLongString(sourceSize);
            if ( sourceIsLong )
                fileSize            = Long.parseLong(sourceSize) ;
            
            // With append false the file is truncated even if the transfer later stops early.
            FileOutputStream fos    = new FileOutputStream(file, append);   // defaults to false, meaning overwrite
            BufferedOutputStream os = new BufferedOutputStream (fos);
            int length              = -1;
            // When appending, the logged total includes the existing bytes. For example, 1000
            // bytes on disk plus 500 received logs 1500.
            if ( append )
                bytes               = file.length();
            byte [] buff            = new byte[4096];
            while ( ( length = request.input.read(buff) ) != -1 ) {
                bytes           += length;
                os.write(buff, 0, length);
                // The listener gets only the size of each chunk, never a running total. Returning
                // false stops reading after that chunk has already been written.
                if ( listener != null && !listener.bytesReceived(length) ) {
                    break;
                }
            }
            Logger.log (10000, this, "Total bytes download: " + bytes);
            os.flush();
            os.close();
            fos.close();
            request.close();
        } else {
            request.close();
            return false;
        }
        return true;
    }
    
    /**
     * Special URLConnection opened for posting content.
     * @param urlPath Name of the servlet and parameters
     * @param mimeType 1 for binary content, 2 for a form post; other values set no content type
     * @return HttpURLConnection Connection for posting content.
     * @throws IOException
     */
    public final HttpURLConnection openConnection2 ( String urlPath, int mimeType ) throws IOException {
        // Only sets up the request; nothing is sent until a stream is requested. Any further
        // request properties must be set before that happens.
        URL url                     = new URL (urlPath);
        HttpURLConnection hucConn   = (HttpURLConnection) url.openConnection( );
        
        // Set the following properties
        hucConn.setDoInput(true);
        hucConn.setDoOutput(true);
        hucConn.setUseCaches(false);
        hucConn.setDefaultUseCaches(false);
        
        // An empty cookie is treated like a missing one.
        if ( this.cookie != null && this.cookie.length( ) > 0 ) {
            hucConn.setRequestProperty("Cookie", this.cookie);
        }

        if ( mimeType == 1 )
            hucConn.setRequestProperty("Content-Type", "application/octet-stream");
        else if ( mimeType == 2 ) {
            hucConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        // The default empty value means no user-agent header is set by this method.
        String userAgent = System.getProperty("velronia.http.user.agent", "");
        if ( userAgent.length( ) > 0 ) {
            hucConn.setRequestProperty("user-agent", userAgent);
        }
        
        return hucConn;
    }
    public final String getCookie ( ) {
        return cookie;
    }
    
    /**
     * Posts the name/value pairs as a URL-encoded form, keys and values encoded in UTF-8, and returns the response.
     * A JSESSIONID found in the <code>Set-Cookie</code> header is kept as cookie for the next requests.
     * @param urlPath Name of the servlet or JSP page that will process the form
     * @param properties Collection holding all the name value pairs
     * @param encoding null if default encoding is to be used to read the response, or the name of a character set.
     * @return String the response, each line ended with CRLF
     * @exception IOException
    **/
    public final String postForm ( String urlPath, Map properties, String encoding ) throws IOException {
        // Every key and value must be a String, or the cast fails. A null value makes URLEncoder
        // throw a NullPointerException. Pairs are sent in the map's key iteration order.
        HttpURLConnection hucConn   = openConnection2(urlPath, 2);
        String val                  = "";
        String key;
        Iterator iterator           = properties.keySet( ).iterator();

        StringBuffer sb = new StringBuffer( );
        while ( iterator.hasNext( ) ) {
            key = (String)iterator.next( );
            val = (String)properties.get (key);
            
            // The ampersand goes only between pairs, so an empty map posts an empty body.
            if ( sb.length ( ) > 0 ) {
                sb.append ("&");
            }
            
            // specify UTF-8 as the encoding is important to exchange data between user languages.
            sb.append ( URLEncoder.encode(key, "UTF-8") )
              .append ( "=" )
              .append ( URLEncoder.encode(val, "UTF-8") );
        }
          
        // This writer uses the platform default charset. That is harmless here because the
        // URL-encoded body holds only ASCII characters.
        OutputStreamWriter oos  = new OutputStreamWriter (hucConn.getOutputStream( ));
        oos.write (sb.toString( ));
        
        // The body must be flushed before the input stream is requested, or the server would
        // answer before seeing the form.
        oos.flush();
        
        HttpExchange request    = new HttpExchange (this);
        request.connection      = hucConn;
        request.input           = hucConn.getInputStream( );
        request.writer          = oos;
                       
        BufferedReader rd       = null;
        if ( encoding != null )
            rd                  = new BufferedReader ( new InputStreamReader( request.getInputStream( ), encoding ) );
        else
            rd                  = new BufferedReader ( new InputStreamReader( request.getInputStream( ) ));
        
        StringBuffer response   = new StringBuffer ( );
        String line             = null;
        // readLine drops the original line endings and each line gets CRLF instead. For example,
        // "a\nb" comes back as "a\r\nb\r\n".
        while (( line = rd.readLine()) != null) {
            response.append(line).append("\r\n");
        }
        
        // look for jsession id and set it for usage in the next request
        String cookies = null;
        // getHeaderField returns only the last Set-Cookie header, so a JSESSIONID sent in an
        // earlier Set-Cookie is not picked up.
        if ( (cookies = request.getHttpUrlConnection( ).getHeaderField("Set-Cookie")) != null && cookies.length( ) != 0 ) {
            // The match keeps the cookie name, ready to be sent as a Cookie header. For example,
            // "JSESSIONID=abc; Path=/" yields "JSESSIONID=abc". Matching ignores case.
            String jsessionId = HttpClient.extractRegex(cookies, "JSESSIONID=[^ ;]*");
            if ( jsessionId != null && jsessionId.length( ) > 0 ) {
                // The value itself is kept out of the log.
                Logger.log (10000, this, "JSESSIONID = [hidden]");
                this.cookie = jsessionId;
            }
        }
        
        rd.close( );
        request.close();
        
        return response.toString( );
    }

    /**
     * Writes the int as four bytes, most significant first. For example, 258 is written as 00 00
     * 01 02.
     */
    public static void writeInt(OutputStream os, int val)
      throws IOException {
      byte [] buf = { (byte)(val >>> 24), (byte)(val >> 16),
                      (byte)(val >> 8), (byte)val };
      os.write(buf);
    }

    /**
     * Extracts the first case-insensitive match of a regular expression, tracking the operation while it runs.
     *
     * @param target String From which regex is be extracted.
     * @param param String Regular expression for extract.
     * @return the matched text, or an empty string if nothing matches
     */
    public static String extractRegex( String target, String param ) {
        // The pattern is tracked only while the match runs. The result is never null: no match or
        // an invalid pattern gives "".
        String tag = "Regex Extract" + " - " + param;
        
        String trackKey = RequestTracker.getInstance( ).register( tag , false );
        String val  = findMatch (target, param, 1);
        RequestTracker.getInstance( ).unregister( trackKey );
        
        return val;
    }
    
    /**
     * Matching is always case-insensitive and returns the whole match, not a group. A null target
     * throws from matcher().
     */
    public static String findMatch ( String target, String param, int flag ) {
        String msg = "'" + param + "' is not a valid regular expression";

        try {
            Pattern pattern1 = Pattern.compile (param, Pattern.CASE_INSENSITIVE);
            Matcher matcher1 = pattern1.matcher (target);

            if ( ! matcher1.find( ) ) {
                return "";
            }
            return target.substring(matcher1.start(), matcher1.end( ));
        } catch ( PatternSyntaxException pe ) {
            Logger.log (30000, "com.velronia.commons.util.regex.MatchingEngine", msg );
            return "";
        }
    }

    /** 
     * Separate on the given delimiters or on whitespace 
     * if no delimiters are given. A run of delimiters counts as one
     * separator, so no empty strings are returned.
     * @param text String to split
     * @param delim String Separate on the given delimiters or on whitespace if no delimeters are given. 
     * @return String[] Returns the words in the given string, or null if text is null. 
     */
    public static String[] split(String text, String delim) {
        // counts the words; there is no word limit
        int count = 1;

        // check for null input
        if (text == null) 
            return null;

        // An empty string returns the shared empty array. A string made only of delimiters returns
        // a new empty array.
        int length = text.length();

        // check for easy case
        if (length == 0) 
            return App.EMPTY_STRING_ARRAY;

        List list  = new ArrayList( );

        // Start position for extracting each word
        int start  = 0;

          // Index for searching within the text argument
        int pos    = 0;

        // is the current character part of a word
        boolean inWord   = false;     

        // -------  The easy case: delimiter is null  --------

        if (delim == null) {      // default is to use all whitespace

          // The current character position we are examining to see if 
          // it is a whitespace.
          while(pos < length) {
            if (Character.isWhitespace(text.charAt(pos))) {
              if (inWord) {         // We found a whitespace character
                if (count++ == -1) {        // no limit is set, so this does not stop early
                  pos = length;
                }

                // Extract the word
                list.add(text.substring(start, pos));
                inWord = false;
              }
              // Moving start past every delimiter is what makes leading, trailing and repeated
              // delimiters produce no empty words. For example, ",a,,b," split on "," gives [a,
              // b].
              start = ++pos;
            } else {
              inWord = true;
              pos++;
            }
          }
        }

        // ---------- The easy delimiter case: single character ----------
        else if (delim.length() == 1) {

          char delimiter = delim.charAt(0);

          // Look for the next character that is the delimiter
          while(pos < length) {
            if (text.charAt(pos) == delimiter) {
              if (inWord) {         // We found the delimiter character
                if (count++ == -1) {        // no limit is set, so this does not stop early
                  pos = length;
                }

                // Extract the word
                list.add(text.substring(start, pos));
                inWord = false;
              }
              start = ++pos;
            } else {
              inWord = true;
              pos++;
            }
          }
        }

        // ---------- The harder delimiter situation --------------------
        else {                   // multiple possible delimiters

          // The current character position we are examining to see if 
          // it is a delimiter that we recognize
          while(pos < length) {
            // Each character of delim separates on its own, so ", " splits on a comma or a space,
            // not on the two-character sequence.
            if (delim.indexOf(text.charAt(pos)) >= 0) {
              if (inWord) {         // We found a delimiter character
                if (count++ == -1) {        // no limit is set, so this does not stop early
                  pos = length;
                }

                // Extract the word
                list.add(text.substring(start, pos));
                inWord = false;
              }
              start = ++pos;
            } else {
              inWord = true;
              pos++;
            }
          }
        }
        // Needed when the text ends inside a word, since no delimiter follows to add it.
        if (inWord) {               // Is there a final word to add? 

          // Extract the final word
          list.add(text.substring(start, pos));
        }
        return (String[]) list.toArray( new String[list.size( )] );
      }

}
