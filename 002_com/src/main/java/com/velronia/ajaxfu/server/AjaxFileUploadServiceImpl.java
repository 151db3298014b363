package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.UploadProgress;
import com.velronia.commons.fileupload.UploadRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AjaxFileUploadServiceImpl extends RemoteServiceServlet implements AjaxFileUploadService {

public static final String MOD_PROXY_DIR_NAME = "modProxyDirectoryName";
  private static String uploadUrl="/app?operation=pubopp&st=up&delayedNotify=1";
  private static String successUrl="/app?operation=pubopp&st=upthank";
  private static String failureUrl="/app?operation=pubopp&st=uperror";

  /////
  // This service method gets invoked from the client code when it needs to abort
  // the file upload of the current session.
  /////
  @Override
  public void abortUploads(String moduleBaseURL, String strongName, final String uploadId){
    HttpServletRequest request = getThreadLocalRequest();
    String sessionId = request.getSession().getId();
    // The upload is identified by both the session and the id sent by the client.
    UploadRegistry.getInstance().claim(sessionId, uploadId);
  }

  /**
   * This override has been provided for the case when the application is behind a reverse
   * proxy and the module base URL sent by the client does not match the URL of the request.
   * In that case the serialization policy is looked up relative to the request URL instead.
   */
  @Override
  protected SerializationPolicy doGetSerializationPolicy( HttpServletRequest request, String moduleBaseURL, String strongName) {
    String myModuleBaseURL = request.getRequestURL ().toString ();
    // The modification can be turned off through this system property
    boolean skipModification=System.getProperty( "velronia.skipSerialPolicyModification", "false").equals( "true");
    // The default lookup is kept when the lowercased request URL starts with the client's module
    // base URL, or when the property is "true". Only the exact string "true" counts for that
    // property.
    if( skipModification || myModuleBaseURL.toLowerCase().startsWith( moduleBaseURL)){
      return super.doGetSerializationPolicy( request, moduleBaseURL, strongName);
    }
    // Keeps everything up to and including the last slash of the request URL, so "/a/b/svc"
    // becomes "/a/b/". The policy is then looked up relative to that directory.
    int indx = myModuleBaseURL.lastIndexOf( '/');
    if( indx < myModuleBaseURL.length()){
      myModuleBaseURL = myModuleBaseURL.substring( 0, indx + 1);
    }      
    SerializationPolicy policy=super.doGetSerializationPolicy( request, myModuleBaseURL, strongName);
    // Logged only on the rewritten path, so the log shows which base URL differed from the
    // request.
    LoggingFW.log(10000, this, "Original base URL = " + moduleBaseURL + ", modified URL = " + myModuleBaseURL + ", Request: " + request.getRequestURL().toString());
    return policy;
  }

  public String greetServer(String input) {
    String serverInfo=getServletContext().getServerInfo();
    String userAgent = getThreadLocalRequest().getHeader("User-Agent");
    // The result is HTML, so all three values are escaped. A missing User-Agent header makes
    // escapeHtml return null, which concatenation prints as "null".
    return "Hello, " + escapeHtml(input) + "!<br><br>I am running " + escapeHtml(serverInfo) + ".<br><br>It looks like you are using:<br>" + escapeHtml(userAgent);
  }

  /**
   * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A null
   * input gives null back rather than an empty string.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    // The capacity is only a starting size; the builder grows when entities make the text longer.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /////
  // This method gets called from the client to get the upload URLs and to determine
  // if transfer from the client is supposed to be done through drag and drop or not. 
  /////
  @Override
  public ConfigParamHolder getConfigParameters(){
    String dir="";
    // If a reverse proxy has added this header then the request is coming
    // through the proxy server. In that case the directory base is prepended
    // to all the original path names. This directory base path is stored in
    // the system parameter:  MOD_PROXY_DIR_NAME
    String proxyPresentHeader=getThreadLocalRequest().getHeader( "x-forwarded-for");
    // Only the presence of a non-empty header is tested; its value is not used.
    if( proxyPresentHeader != null && proxyPresentHeader.length() > 0) {
      // Defaults to "/synaman". The value "_BLANK_", in any case, means no prefix at all.
      dir=System.getProperty( MOD_PROXY_DIR_NAME, "/synaman");
      if( dir != null && dir.equalsIgnoreCase( "_BLANK_")){
        dir="";
      }
    }
    // Any value other than "true", ignoring case, turns drag and drop off.
    boolean allowDndUpload=System.getProperty( "ajax.fu.allow.dnd.upload", "true").equalsIgnoreCase( "true");
    ConfigParamHolder params=new ConfigParamHolder();
    // With the default prefix this yields "/synaman/app?operation=pubopp&st=up&delayedNotify=1".
    params.setUploadUrl( dir + uploadUrl);
    params.setFailureUrl( dir + failureUrl);
    params.setSuccessUrl( dir + successUrl);
    params.setAllowDragDropFileUpload( allowDndUpload);
    params.setDndUploadLabelMessage( System.getProperty( "dnd.upload.label.text", "Drag and drop files here or click the upload button"));
    params.setDndUploadWhenNotSupported( System.getProperty( "dnd.not.supported.for.upload", "Click the Upload button to upload."));
    params.setLabelForUserComments( System.getProperty( "ajax.upload.top.label", "<b>User comments</b> <small>(Optional)</small>")); 
    return params;
  }

  /////
  // Fetch the current status of the file upload of this session
  /////
  @Override
  public UploadingFileStatus getUploadingFileStatus(){
    HttpServletRequest request=getThreadLocalRequest();
    UploadingFileStatus status = new UploadingFileStatus();

    String sessionId=request.getSession().getId();
    // Find out the status in the uploads registry
    UploadProgress up=UploadRegistry.getInstance().findUpload(sessionId);
    // No registry entry for this session is reported as a finished transfer with zeroed values,
    // not as an error.
    if( up != null){
      double percent=up.getPercentComplete();
      status.setApproximateSize( CommonUtils.formatSize(up.getExpectedSize()));
      status.setFileName( up.getFieldName());
      status.setPercentDone( percent);
      status.setPercentDoneString( CommonUtils.formatPercent(percent));
      status.setTransferredSoFar( CommonUtils.formatSize(up.getTransferredBytes()));
      status.setTimeElapsed( up.getElapsedTime());
      status.setTimeRemaining( up.getRemainingTime());
      status.setSpeed( up.getTransferRate());
    }
    else{
      status.setApproximateSize( "Transfer completed");
      status.setFileName("");
      status.setPercentDone( 0);
      status.setPercentDoneString( "0%");
      status.setTransferredSoFar( "0");
      status.setTimeElapsed( "");;
      status.setTimeRemaining( "");
      status.setSpeed("N/A");
    }
    return status;
  }
  /**
   * These setters change static fields shared by every servlet instance. The proxy prefix is still
   * prepended when the URLs are handed out.
   */
  public static void setFailureUrl(String failureUrl){
    AjaxFileUploadServiceImpl.failureUrl=failureUrl;
  }
  public static void setSuccessUrl(String successUrl){
    AjaxFileUploadServiceImpl.successUrl=successUrl;
  }
  public static void setUploadUrl(String uploadUrl){
    AjaxFileUploadServiceImpl.uploadUrl=uploadUrl;
  }
  /**
   * 
   * This method is called when comments are submitted during upload
   * @param list
   * @param comment
   */
  @Override
  public void setFileComment(java.util.List list,String comment){
    
    
    HttpServletRequest request=getThreadLocalRequest();
    // Comments are stored per session, so all uploads of one session share the key.
    String sessionId=request.getSession().getId();
    // Store the comment in the uploads registry
    UploadRegistry.getInstance().storeCacheEntry(sessionId, list, comment);
  }
  
}
