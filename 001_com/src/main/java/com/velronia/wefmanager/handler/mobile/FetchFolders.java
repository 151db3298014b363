/*
 * Builds a small XML status document with the server's start time, the current time and the uptime
 * between them. handle calls the no-argument displayAnswer, which sets the XML content type, wraps
 * the servlet output stream in a PrintWriter and passes it to the overload that prints the
 * elements. An IOException while getting the stream is only logged, which leaves the response body
 * empty.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.ServerStatus;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

public class FetchFolders extends BaseHandler {


	
	protected void displayAnswer() {
		response.setContentType("text/xml");

        try {
            ServletOutputStream sos = response.getOutputStream();
            PrintWriter pw = new PrintWriter (sos);
            displayAnswer(pw);
            // The PrintWriter buffers its output, so without this flush the XML may never reach
            // the client.
            pw.flush();
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
        }
	}	
	protected void displayAnswer(PrintWriter out) {
		out.println("<?xml version=\"1.0\" ?>");
		out.println("");
		
    out.println("<status>");
    
    long since = ServerStatus.getInstance().getStartTime();
    long now   = System.currentTimeMillis();
    
    out.println("    <runningSince>" + CommonUtils.formatDateTime(since) + "</runningSince>");
    out.println("    <currentTime>" + CommonUtils.formatDateTime(now) + "</currentTime>");
    out.println("    <runningFor>" + CommonUtils.formatDuration(now-since) + "</runningFor>");
    
    
    out.println("</status>");		
		
	}
	
	
	/**
	 * Writes the server status as the XML response.
	 */
	@Override
	public boolean handle () {
		displayAnswer();
		return true;
	}
	


}
