/*
 * Turns a numeric action code from a servlet request into one audit text line for LoggingFW and,
 * for some codes, an activity record for the registered AuditListener. One lazily created instance
 * holds two optional collaborators set through setters: a UserIdResolver that supplies the user
 * id, and the listener that receives forwarded records. logAction resolves the action name, the
 * user id and the client address in that order, then writes the line and calls the listener. A
 * setter call affects every later logAction call.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Single shared audit logger. Every action goes to LoggingFW as one text line, and some actions
 * are also forwarded to the optional AuditListener.
 */
public final class AuditLogger
{
  /**
   * Created on the first getInstance call and then reused.
   */
  private static AuditLogger instance = null;
  /**
   * Null until setUserIdProvider is called; while null, logAction records "-" as the user id.
   */
  private UserIdResolver     userIdProvider = null;
  /**
   * Null until setActivityListener is called; while null, nothing goes beyond the LoggingFW line.
   */
  private AuditListener      sink = null;


  private AuditLogger()
  {
  }

  /**
  *<br>Purpose: Returns the shared instance
  */
  public static AuditLogger getInstance()
  {
    if ( instance == null)
      instance = new AuditLogger();
    return instance;
  }

  /**
  * Logs an action. If no UserIdResolver has been set
  * the id is assumed to be "-"
  *
  */
  public final void logAction( HttpServletRequest req, int action, String detail )
  {
    String actionText = null;
    // Codes 1 to 20 map to fixed names; any other value, including 0 or a negative, is logged as
    // "ERROR" rather than rejected.
    switch( action )
    {
      case 1                               : actionText= "LOGIN";                break;
      case 2                               : actionText= "LOGOUT";               break;
      case 3                               : actionText= "FILE_LIST";            break;
      case 4                               : actionText= "DELETE_FILE";          break;
      case 5                               : actionText= "RENAME_FILE";          break;
      case 6                               : actionText= "COPY_FILE";            break;
      case 7                               : actionText= "PASTE_FILE";           break;
      case 8                               : actionText= "CUT_FILE";             break;
      case 9                               : actionText= "ZIP_FILE";             break;
      case 10                              : actionText= "UNZIP_FILE";           break;
      case 11                              : actionText= "DOWNLOAD";             break;
      case 12                              : actionText= "UPLOAD";               break;
      case 13                              : actionText= "SESSION_TIMEOUT";      break;
      case 14                              : actionText= "USER_ERROR";           break;
      case 15                              : actionText= "FOLDER_LIST";          break;
      case 16                              : actionText= "NEW_FOLDER";           break;
      case 17                              : actionText= "PUBLINK_INVALID";      break;
      case 18                              : actionText= "PUBLINK_UPLOAD";       break;
      case 19                              : actionText= "PUBLINK_DNLOAD";       break;
      case 20                              : actionText= "UPLOADING_FILE";       break;
      default                              : actionText= "ERROR";                break;
    }
    // Padding every name to 15 characters lines up the action column of the audit lines;
    // SESSION_TIMEOUT, the longest name, is already 15 characters.
    actionText = CommonUtils.pad(actionText, 15, ' ');

    String rid = "-";
    if ( userIdProvider != null)
      rid = userIdProvider.getUserCurrentUserId(req);

    // The remote address is used by default; the UseForwardedIPForLogging
    // system property switches to X-Forwarded-For

    String remoteAddr = null;
    String useForwardedIPForLogging= System.getProperty("UseForwardedIPForLogging", "false");
    // Only the exact lowercase string "true" switches to the header; any other value, or an unset
    // property, keeps the connection address.
    if ( useForwardedIPForLogging.equals("true"))
    {
      String tmp = req.getHeader("x-forwarded-for");
      // A missing or empty X-Forwarded-For header falls back to the connection's remote address.
      if ( tmp == null || tmp.length() == 0)
        remoteAddr = req.getRemoteAddr();
      else
      {
        tmp = CommonUtils.parseForwardedAddress(tmp, true );
        remoteAddr = tmp ;
      }
    }
    else
      remoteAddr = req.getRemoteAddr();

    // Code 20 is kept out of the LoggingFW line but can still reach the listener below. The line
    // holds address, session id, user id, padded action and detail, separated by single spaces;
    // getSession() creates a session if the request has none.
    if ( action != 20)
      LoggingFW.log( 10000, "Auditor", remoteAddr+" "+req.getSession().getId()+" "+rid+" "+actionText+" "+detail);

    if ( sink != null)
    {
      String additionalInfo = null;
      // Only codes 3, 11, 12, 15, 18, 19 and 20 produce text for the listener; for any other code
      // additionalInfo stays null and recordActivity is skipped. For example, code 12 with detail
      // "/docs" sends "Uploaded to /docs", while codes 18 and 19 drop the detail.
      switch( action )
      {
        case 11                              : additionalInfo=  "Downloading "         + detail; break;
        case 19                              : additionalInfo=  "Downloading via public link" ; break;
        case 18                              : additionalInfo=  "Uploading via public link" ; break;
        case 3                               : additionalInfo=  "Viewing "             + detail; break;
        case 15                              : additionalInfo=  "Viewing "             + detail; break;
        case 12                              : additionalInfo=  "Uploaded to "         + detail; break;
        case 20                              : additionalInfo=  "Uploading to "        + detail; break;
      }
      if ( additionalInfo != null)
        sink.recordActivity( req, remoteAddr, rid, actionText, additionalInfo);
    }

  }

  /**
   * Replaces any earlier listener; passing null stops forwarding.
   */
  public final void setActivityListener( AuditListener act)
  {
    this.sink = act;
  }

  /**
   * Passing null goes back to logging "-" as the user id.
   */
  public final void setUserIdProvider( UserIdResolver p)
  {
    this.userIdProvider = p;
  }
}
