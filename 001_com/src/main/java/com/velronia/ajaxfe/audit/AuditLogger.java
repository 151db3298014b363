package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton. Use to log events in the application log 
 */
public final class AuditLogger {
	
	/**
	 * Created on first call to getInstance and shared afterwards, so a resolver or listener set
	 * once applies to every later logEvent call.
	 */
	private static AuditLogger instance = null; // Singleton
	private UserIdResolver userIdResolver = null;
	private AuditListener listener = null;
	
	/**
	 * Singleton
	 */
	private AuditLogger(){}

	/**
	 * Gets the instance
	 * @return the instance
	 */
	public static AuditLogger getInstance(){
		if (instance == null) instance = new AuditLogger();
		return instance;
	}
	
	/** Constants identifying the type of log message */
	public final static int LOGIN = 1;
	public final static int LOGOUT = 2;
	public final static int FILE_LIST = 3;
	public final static int DELETE_FILE = 4;
	public final static int RENAME_FILE = 5;
	public final static int COPY_FILE = 6;
	public final static int PASTE_FILE = 7;
	public final static int CUT_FILE = 8;
	public final static int ZIP_FILE = 9;
	public final static int UNZIP_FILE = 10;
	public final static int DOWNLOAD = 11;
	public final static int UPLOAD = 12;
	public final static int SESSION_TIMEOUT = 13;
	public final static int USER_ERROR = 14;
	public final static int FOLDER_LIST = 15;
	public final static int NEW_FOLDER = 16;
	public final static int PUBLINK_INVALID = 17;
	public final static int PUBLINK_UPLOAD = 18;
	public final static int PUBLINK_DOWNLOAD = 19;
	public final static int UPLOADING_FILE = 20; // Reports the file upload that is underway.


	/**
	 * Logs the specified event in log file
	 * @param request the HttpRequest object
	 * @param eventType The type of event to be logged
	 * @param message The message to be logged
	 */
	public final void logEvent(HttpServletRequest request, int eventType, String message){
		// Maps each event constant to the label written to the log. Any value not listed is logged
		// as "ERROR".
		String action;
		switch (eventType){
			case LOGIN: action = "LOGIN"; break;
			case LOGOUT: action = "LOGOUT"; break;
			case FILE_LIST: action = "FILE_LIST"; break;
			case DELETE_FILE: action = "DELETE_FILE"; break;
			case RENAME_FILE: action = "RENAME_FILE"; break;
			case COPY_FILE: action = "COPY_FILE"; break;
			case PASTE_FILE: action = "PASTE_FILE"; break;
			case CUT_FILE: action = "CUT_FILE"; break;
			case ZIP_FILE: action = "ZIP_FILE"; break;
			case UNZIP_FILE: action = "UNZIP_FILE"; break;
			case DOWNLOAD: action = "DOWNLOAD"; break;
			case UPLOAD: action = "UPLOAD"; break;
			case SESSION_TIMEOUT: action = "SESSION_TIMEOUT"; break;
			case USER_ERROR: action = "USER_ERROR"; break;	
			case FOLDER_LIST: action = "FOLDER_LIST"; break;
			case NEW_FOLDER: action = "NEW_FOLDER"; break;
			case PUBLINK_INVALID: action ="PUBLINK_INVALID"; break;
			case PUBLINK_UPLOAD: action ="PUBLINK_UPLOAD"; break;
			case PUBLINK_DOWNLOAD: action ="PUBLINK_DNLOAD"; break;
			case UPLOADING_FILE: action ="UPLOADING_FILE"; break;
			default: action = "ERROR"; break;
		}
		// Pads the label to 15 characters so the action column lines up in the log. For example,
		// "LOGIN" is followed by ten spaces, while "SESSION_TIMEOUT" already has 15.
		action = CommonUtils.padRight(action, 15, ' ');
		
		// Stays "-" when no resolver has been set. Otherwise the resolver's value is used as
		// returned.
		String username = "-";
		if (userIdResolver != null) username = userIdResolver.getUserCurrentUserId(request);

		String ip;
		// The forwarded header is read only when the system property is exactly "true". In every
		// other case the address of the connecting peer is used.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals("true")){
			// Check the x-forwarded-for header
			ip = request.getHeader("x-forwarded-for");
			// A missing or empty header falls back to the peer address. Otherwise only the first
			// entry of the comma separated list is kept, which is the originating client.
			if (ip == null || ip.length() == 0) ip = request.getRemoteAddr();
			else ip = CommonUtils.firstEntry(ip, true);
		} else ip = request.getRemoteAddr();
		
		if (eventType != UPLOADING_FILE){ // Upload progress events are not written to the log
			// The line holds ip, session id, user, padded action and message, separated by spaces.
			// getSession() creates a session if the request has none.
			LoggingFW.log(10000, "Auditor", ip + " " + request.getSession().getId() + " " + username + " " + action + " " + message);
		}
		
		// Call the listener
		if (listener != null){
			// The listener is called only for events that build a details string here. It receives
			// the padded action, not the bare name.
			String details = null;
	
			// Convert event type to string 
			switch (eventType){
			case LOGIN: break;
			case LOGOUT: break;
			case FILE_LIST: details = "Viewing " + message; break;
			case DELETE_FILE: break;
			case RENAME_FILE: break;
			case COPY_FILE: break;
			case PASTE_FILE: break;
			case CUT_FILE: break;
			case ZIP_FILE: break;
			case UNZIP_FILE: break;
			case DOWNLOAD: details = "Downloading " + message; break;
			case UPLOAD: details = "Uploaded to " + message;  break;
			case SESSION_TIMEOUT: break;
			case USER_ERROR: break;
			case FOLDER_LIST: details = "Viewing " + message; break;
			case NEW_FOLDER: break;
			case PUBLINK_INVALID: break;
			case PUBLINK_UPLOAD: details = "Uploading via public link"; break;
			case PUBLINK_DOWNLOAD: details = "Downloading via public link"; break;
			case UPLOADING_FILE: details = "Uploading to " + message; break;
			default: break;
				
			}
			
			if (details != null) listener.recordActivity(request, ip, username, action, details);
		}
	}
	/**
	 * Set an output listener of user activities
	 * @param listener The listener that will remember the activities somewhere permanently
	 */
	public final void setListener(AuditListener listener){
		this.listener = listener;
	}
	
	/**
	 * Sets the UserIDResolver object
	 * @param resolver the resolver object
	 */
	public final void setUserIdResolver(UserIdResolver resolver){
		this.userIdResolver = resolver;
	}
}
