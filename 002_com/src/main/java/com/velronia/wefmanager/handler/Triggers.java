/*
 * Lists, creates, edits and removes the TriggerRule entries held by TriggerManager, choosing the
 * action from the st parameter. addT and modiT render NewTrigger.jsp, either empty or filled from
 * the rule at index i. saveT validates the form, then updates or adds a rule and saves. remT
 * deletes the rule at index i and saves. Every path except the two form pages ends in
 * listTriggers, which shows Triggers.jsp with each rule converted by toTriggerBean.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.util.file.FileMover;
import com.velronia.wefmanager.util.TriggerManager;
import com.velronia.wefmanager.util.TriggerRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class Triggers extends SynaManHandler {

	private void listTriggers() {

		// The page receives a new list of beans rather than the TriggerRule objects themselves.
		List triggers2 = new ArrayList();
		List triggers = TriggerManager.getInstance().getTriggers();

		for (int i = 0; i < triggers.size(); i++) {
			triggers2.add(((TriggerRule) triggers.get(i)).toTriggerBean());
		}

		request.setAttribute("triggers", triggers2);
		dispatchToJsp("Triggers.jsp");
	}

	public boolean handle() {

		super.handle();

		String st = request.getParameter("st");

		if (st != null && st.equals("addT")) {
			dispatchToJsp("NewTrigger.jsp");

		} else if (st != null && st.equals("saveT")) {
			// Read all the input fields
			String friendlyName = request.getParameter("friendlyName");
			String executablePath = request.getParameter("executablePath");
			String executableParameters = request.getParameter("executableParameters");
			String path = request.getParameter("path");
			String fileName = request.getParameter("fileName");
			String userId = request.getParameter("userId");
			String chkUpload = request.getParameter("chkUpload");
			String chkDownload = request.getParameter("chkDownload");
			String chkZipped = request.getParameter("chkZipped");
			String chkExtracted = request.getParameter("chkExtracted");

			// Validate each
			StringBuffer errorMsg = new StringBuffer();
			// Problems are gathered as HTML list items, so every missing field is reported at once
			// instead of stopping at the first.
			if (friendlyName == null || friendlyName.trim().length() == 0) {
				errorMsg.append("<li>Friendly name cannot be left blank</li>");
			}
			if (executablePath == null || executablePath.trim().length() == 0) {
				errorMsg.append("<li>Executable path cannot be left blank</li>");
			} else {
				File f = new File(executablePath);
				if (!f.exists()) {

					errorMsg.append("<li>Executable path refers to a non-existent file.</li>");
				}
				// The executable check runs even when the file does not exist, so a missing path
				// can produce two messages. The file name is HTML-escaped because it comes from
				// the form and is placed inside markup.
				FileMover mover = AntUtils.getFileMover();
				if (!mover.isExecutable(f)) {
					errorMsg.append("<li><b>").append(StringEscapeUtils.escapeHtml(f.getName()))
							.append("</b> is not referring to an executable file.</li>");
				}

			}
			if (path == null || path.trim().length() == 0) {
				errorMsg.append(
						"<li>Trigger criteria - File path cannot be left blank. Specify <b>$ANY_PATH$</b> if you want to trigger this rule for every path.</li>");
			}
			if (fileName == null || fileName.trim().length() == 0) {
				errorMsg.append(
						"<li>Trigger criteria - File name cannot be left blank. Specify <b>$ANY_FILE_NAME$</b> if you want to trigger this rule for every file.</li>");
			}
			if (userId == null || userId.trim().length() == 0) {
				errorMsg.append(
						"<li>Trigger criteria - User login cannot be left blank. Specify <b>$ANY_USER$</b> if you want to trigger this rule for every user.</li>");
			}
			// When any check failed, nothing is saved and the list page is shown with errorMsg
			// set.
			if (errorMsg.length() > 0) {
				request.setAttribute("errorMsg", errorMsg.toString());
			} else {
				long expDate = -1;
				try {
					// The form gives a number of days; for example, 3 becomes now plus 259,200,000
					// ms. Zero, negative or unparsable input leaves -1.
					expDate = Long.parseLong(request.getParameter("expirationDate"));
					if (expDate > 0) {
						expDate = System.currentTimeMillis() + (24 * 60 * 60 * 1000 * expDate);
					} else {
						expDate = -1;
					}
				} catch (NumberFormatException nfe) {

				}

				// A negative i means a new rule; otherwise the rule already at that index is
				// changed in place.
				int index = Integer.parseInt(request.getParameter("i"));
				TriggerRule rule = null;
				if (index < 0) {
					rule = new TriggerRule();
				} else {
					rule = (TriggerRule) TriggerManager.getInstance().getTriggers().get(index);
				}

				rule.setArguments(executableParameters);
				rule.setExecutable(executablePath);
				rule.setExpirationDate(expDate);
				rule.setFileName(fileName);
				rule.setFriendlyName(friendlyName);
				rule.setPath(path);
				rule.setUserLogin(userId);

				// Trigger type bits: 1 upload, 2 download, 4 zipped, 8 extracted
				int ttype = 0;
				if (chkDownload != null && chkDownload.equals("1")) {
					ttype = ttype | 2;
				}
				if (chkUpload != null && chkUpload.equals("1")) {
					ttype = ttype | 1;
				}
				if (chkZipped != null && chkZipped.equals("1")) {
					ttype = ttype | 4;
				}
				if (chkExtracted != null && chkExtracted.equals("1")) {
					ttype = ttype | 8;
				}
				rule.setTriggerType(ttype);

				// SAVE IT
				if (index < 0) {
					TriggerManager.getInstance().addTrigger(rule);
				}
				TriggerManager.getInstance().saveTriggers();
			}
			listTriggers();

		} else if (st != null && st.equals("modiT")) {

			int i = Integer.parseInt(request.getParameter("i"));
			TriggerRule rule = (TriggerRule) TriggerManager.getInstance().getTriggers().get(i);
			request.setAttribute("friendlyName", rule.getFriendlyName());
			request.setAttribute("executablePath", rule.getExecutable());
			request.setAttribute("executableParameters", rule.getArguments());
			if (rule.getExpirationDate() <= 0) {
				request.setAttribute("expirationDate", "-1");
			} else {
				// Converts the stored end time back to whole days, rounding up. With 36 hours
				// left, (129,600,000 + 86,399,999) / 86,400,000 = 2, the same unit saveT reads
				// back. A date already passed gives 0 or less.
				request.setAttribute("expirationDate", "" + (rule.getExpirationDate() - System.currentTimeMillis() + (24 * 60 * 60 * 1000 - 1)) / (24 * 60 * 60 * 1000));
			}
			request.setAttribute("path", rule.getPath());
			request.setAttribute("fileName", rule.getFileName());
			request.setAttribute("userId", rule.getUserLogin());

			// Each set bit of the trigger type ticks the matching checkbox, and an unset bit
			// leaves its attribute absent.
			if ((rule.getTriggerType() & 1) == 1) {
				request.setAttribute("chkUpload", "true");
			}
			if ((rule.getTriggerType() & 2) == 2) {
				request.setAttribute("chkDownload", "true");
			}
			if ((rule.getTriggerType() & 4) == 4) {
				request.setAttribute("chkZipped", "true");
			}
			if ((rule.getTriggerType() & 8) == 8) {
				request.setAttribute("chkExtracted", "true");
			}

			dispatchToJsp("NewTrigger.jsp");
		} else if (st != null && st.equals("remT")) {
			int i;
			i = Integer.parseInt(request.getParameter("i"));
			// Removal is by position, so the i sent from the list page must still match the
			// current order of getTriggers.
			TriggerManager.getInstance().getTriggers().remove(i);
			TriggerManager.getInstance().saveTriggers();
			listTriggers();
		} else {
			listTriggers();
		}

		return true;

	}
}
