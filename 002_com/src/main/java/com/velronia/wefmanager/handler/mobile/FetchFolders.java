/*
 * Despite the handler's name, it answers with a small XML status document giving the runtime start
 * time, the current time and the elapsed time between them. handle sets the content type, wraps
 * the servlet output stream in a PrintWriter, writes the XML and flushes.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.RuntimeStatus;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

public class FetchFolders extends BaseHandler {

	protected void displayAnswer() {
		response.setContentType("text/xml");
		try {
			ServletOutputStream sos = response.getOutputStream();
			PrintWriter out = new PrintWriter(sos);
			displayAnswer(out);
			// Without this flush, text buffered by the PrintWriter might never reach the client.
			out.flush();
		} catch (IOException e) {
			// On an I/O error the failure is only logged, and the client may receive an empty or
			// partial body.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	protected void displayAnswer(PrintWriter out) {
		out.println("<?xml version=\"1.0\" ?>");
		out.println("");
		out.println("<status>");
		
		long sinceWhen = RuntimeStatus.getInstance().getStartTime();
		// The same rightNow value feeds both currentTime and runningFor, so the elapsed time
		// always equals currentTime minus runningSince.
		long rightNow = System.currentTimeMillis();

		out.println("    <runningSince>" + CommonUtils.formatTime(sinceWhen) + "</runningSince>");
		out.println("    <currentTime>" + CommonUtils.formatTime(rightNow) + "</currentTime>");
		out.println("    <runningFor>" + CommonUtils.formatElapsedTime(rightNow-sinceWhen) + "</runningFor>");
		out.println("</status>");
	}
	
	@Override
	public boolean handle() {
		displayAnswer();
		return true;
	}
}
