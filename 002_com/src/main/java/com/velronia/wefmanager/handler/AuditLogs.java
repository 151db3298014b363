/*
 * Serves the audit log viewer: it reads the trailing lines of the audit trail log, optionally
 * filtered by the filter parameter, and passes them to LogViewer.jsp as the logLines attribute.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.LogFileReader;

import java.util.ArrayList;

public class AuditLogs extends SynaManHandler {

	@Override
	public boolean handle() {
		super.handle();

		String filter = request.getParameter("filter");

		// Defaults to 100 lines and is replaced only when lineCount is numeric.
		int lineCount = 100;
		if (CommonUtils.isNumber(request.getParameter("lineCount"))) {
			lineCount = Integer.parseInt(request.getParameter("lineCount"));
		}

		LogFileReader l = new LogFileReader("logs/AuditTrail.log");
		ArrayList result = new ArrayList(200);
		l.readLastLines(lineCount, filter, true, result);
		request.setAttribute("logLines", result);
		dispatchToJsp("LogViewer.jsp");

		return true;
	}

}
