/*
 * Debug servlet that, for GET or POST, prints a request's headers and parameters to standard
 * output, walks any multipart body to print each uploaded file name, and replies with a fixed HTML
 * page. A request whose operation parameter is "attf" is held for five seconds first. parseHeaders
 * builds maps with lowercased keys, and getHeader lowercases the name it looks up, so the two must
 * be used together. Nested multipart/mixed parts are read by swapping the stream's boundary and
 * restoring the outer one afterwards.
 */
package com.velronia.ajaxfu.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * 
 * Test servlet that prints the headers, parameters and uploaded file names of a request.
 *
 */
public class DummyServlet extends HttpServlet {

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    printRequest(req, resp);
  }
  
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    printRequest(req, resp);
  }
  ////////
  // Extract the field name out of the content-disposition information
  ////////
  protected String getFieldName(Map headers){
    String fieldName=null;
    String field = getHeader(headers, "Content-disposition");
    if (field != null && field.startsWith("form-data")) {
      // The offset 6 is the length of name=", so for form-data; name="file1" the substring gives
      // file1.
      int nameStart = field.indexOf("name=\"");
      int nameEnd = field.indexOf('\"', nameStart + 6);
      if (nameStart != -1 && nameEnd != -1) {
        fieldName = field.substring(nameStart + 6, nameEnd);
      }
    }
    return fieldName;
  }
  ////////
  // Get the filename out of the content-disposition information
  ////////
  protected String getFileName(Map headers){
    String fileName=null;
    String field = getHeader(headers, "Content-disposition");
    LoggingFW.log(10000, this, "Content disposition header: " + field);
    if( field != null && (field.startsWith("form-data") || field.startsWith("attachment"))){
      // The offset 10 is the length of filename=", which the substring skips to reach the bare
      // name.
      int nameStart = field.indexOf ("filename=\"");
      int nameEnd = field.indexOf ('\"', nameStart + 10);
      if (nameStart != -1 && nameEnd != -1) {
        fileName = field.substring(nameStart + 10, nameEnd).trim();
        // Unescape the file name unless turned off through the system property
        if( fileName != null && System.getProperty("skip.unescaping.filenames.during.upload") == null) {
          fileName=StringEscapeUtils.unescapeHtml( fileName);
        }
        if( fileName != null){        
          // Strip any client side directory from the name
          int i = fileName.lastIndexOf('/');
          if( i == -1){
            i=fileName.lastIndexOf('\\');
          }
          if( i >= 0){
            LoggingFW.log(10000,this, "Original file name was: " + fileName);
            fileName = fileName.substring(i + 1);
          }
        }
        LoggingFW.log(10000,this,"Upload file name: " + fileName);
      }
    }
    return fileName;
  }

  /**
   * Keys must already be lowercase, as parseHeaders stores them, or the lookup misses.
   */
  protected final String getHeader(Map headers, String name) {
    return (String) headers.get(name.toLowerCase());
  }  
  
  private void printRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {

    // The encoding must be set before any parameter is read, or the container has already decoded
    // them.
    req.setCharacterEncoding("UTF-8");
    
    resp.setContentType("text/html");
    
    String operation=req.getParameter("operation");
    if( operation != null && operation.equals("attf")){
      System.out.println( "Uploading file now.");
      try {
        Thread.sleep( 5000);
      }catch( InterruptedException e){e.printStackTrace();
      }      
    }
    
    // Print header parameters for debugging
    Enumeration e=req.getHeaderNames();
    String key = ""; 
    System.out.println("==========  H E A D E R S ==============");
    while( e.hasMoreElements()){
      key=(String) e.nextElement();
      System.out.println( key + ": [" + req.getHeader(key) + "]");
    }
    // Print parameters for debugging
    System.out.println("========== P A R A M E T E R S ==========");
    e=req.getParameterNames();
    key = ""; 
    while( e.hasMoreElements()){
      key=(String) e.nextElement();
      System.out.println( key + ": [" + req.getParameter(key) + "]");
    }

    handleMultipart( req);
    
    PrintWriter out=resp.getWriter();      
    out.println( "<h1>Hello World</h1>");
    
  }  
  
  
  /**
   * Reads CRLF-terminated lines into a 1024-char buffer until an empty line. Running past the end
   * of the string, or a line that overflows the buffer, throws IndexOutOfBoundsException, which
   * ends parsing and returns the headers gathered so far. Names are trimmed and lowercased; a
   * repeated header with values a and b is stored as "a,b".
   */
  protected Map parseHeaders(String headers) {
    Map result = new HashMap();
    char[] tmpLineAry = new char[1024];
    boolean eof = false;
    int pos = 0;

    try {
      while (!eof) {
        int i = 0;
        // Read one line up to and including CRLF
        while ((i < 2) || ! ((tmpLineAry[i - 2] == '\r') && (tmpLineAry[i - 1] == '\n'))) {
          tmpLineAry[i++] = headers.charAt(pos++);
        }
        // i - 2 drops the trailing CRLF, so the blank line between headers and body becomes "" and
        // ends the loop.
        String curHeaderLine = new String(tmpLineAry, 0, i - 2);
        if (curHeaderLine.equals("")) {
          eof = true;
        } else if (curHeaderLine.indexOf(':') != -1) {
          String paramName = curHeaderLine.substring(0, 
                                                     curHeaderLine.indexOf(':')).trim().toLowerCase();
          String paramValue = curHeaderLine.substring(curHeaderLine.indexOf(':') + 1).trim();
          // Repeated headers are joined with a comma
          if (getHeader(result, paramName) != null) {
            paramValue = getHeader(result, paramName) + ',' + paramValue;
            result.put(paramName, paramValue);
          } else {
            result.put(paramName, paramValue);
          } 
        } 
      } 
    } catch (IndexOutOfBoundsException e) {}

    return result;
  } 
  
  private void handleMultipart( HttpServletRequest req)  { 

    if (req == null) {
      throw new NullPointerException("req parameter");
    }

    String contentType=null;
    if (((contentType = req.getHeader("Content-type" )) == null ) || !contentType.startsWith( "multipart/")
        ) {
      System.out.println ("the request doesn't contain a multipart/form-data or multipart/mixed stream, content type header is "+contentType);
      return;
    }

    int requestSize = req.getContentLength();

    // getContentLength returns -1 when the length is unknown, for example with chunked transfer.
    if ( requestSize == -1 ) {
      System.out.println("the request was rejected because it's size is unknown");
      return;
    }
    
    try {
      int boundaryIndex = contentType.indexOf("boundary=");
      if ( boundaryIndex < 0 ) {
        System.out.println ("the request was rejected because no multipart boundary was found");
        return;
      }

      // The offset 9 skips boundary=, so multipart/form-data; boundary=XYZ gives the bytes of XYZ.
      byte[] boundary = contentType.substring(boundaryIndex + 9).getBytes();

      ServletInputStream input = req.getInputStream();

      MultipartStream multi = new MultipartStream(input, boundary);
      multi.setHeaderEncoding( "UTF-8");
      
      // skipPreamble is true once the first boundary is found, and readBoundary turns false after
      // the closing boundary, ending the loop.
      for ( boolean nextPart = multi.skipPreamble(); nextPart; nextPart = multi.readBoundary() ) { 
         Map headers = parseHeaders(multi.readHeaders());
        String fieldName=null;
        // Parts without a form field name are skipped, but their bodies are still discarded.
        if ( (fieldName = getFieldName(headers)) != null){
          String subContentType = getHeader( headers, "Content-type");
          if ( subContentType != null && subContentType.startsWith("multipart/mixed") ) {
            // Nested multipart: switch to the sub boundary and back afterwards
            byte[] subBoundary = subContentType.substring( subContentType.indexOf("boundary=") + 9).getBytes();
            // Until the outer boundary is restored below, only inner part boundaries are
            // recognised.
            multi.setBoundary( subBoundary);
            boolean nextSubPart = multi.skipPreamble();
            for ( ; nextSubPart; nextSubPart = multi.readBoundary() ) {
              headers = parseHeaders(multi.readHeaders());
              String fname=getFileName(headers);
              if (fname != null){
                System.out.println( "The uploaded file name = " + fname);
              }
              // Discarding the body advances the stream to the next boundary; without it
              // readBoundary would read body bytes.
              multi.discardBodyData();
            }
            multi.setBoundary(boundary);
          }
          else {
            String fname=getFileName(headers);
            if( fname != null){
              System.out.println( "The uploaded file name = " + fname);
            }
            else{
              System.out.println( "The uploaded file name not available");
            }
            multi.discardBodyData();
          }
        }
        else{
          multi.discardBodyData();
        }
      }

    } catch (IOException e) {
      System.out.println( "IOException: " + e.getMessage());
      return;
    }      
  }

}
