/*
 * Lets a user list, add, update and remove email notification entries for one folder. handle reads
 * the folder key from fn and the action from st. The add and remove paths look up the folder
 * through UserManager, change its notification list in place and persist it with UserManager.save.
 * They then re-render through showFolderNotifications, which looks the folder up again and
 * dispatches to ManageFolderNotifications.jsp. Error messages reach that same page through the
 * errorMessage request attribute.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.util.List;

public class FolderNotifications extends SynaManHandler {
	 
	/**
	 * Escapes the five HTML-special characters so the user's own email text can be echoed inside
	 * the error message; for example a<b becomes a&lt;b, and all other characters pass through
	 * unchanged.
	 */
	private static String htmlEncode(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Sets either an error or the folder's current notifications as a request attribute and then
	 * always dispatches to the JSP, so every path in this handler ends on that page.
	 */
	private void showFolderNotifications(String folderPk){
		FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		if (folderHolder == null){
			request.setAttribute("errorMessage", "Invalid folder name specified.");
		} else {
			request.setAttribute("existingNotifications", folderHolder.getNotifications());
		}
		dispatchToJsp("ManageFolderNotifications.jsp");
	}

	@Override
	public boolean handle() {
		String st = request.getParameter("st");
		String fn = request.getParameter("fn");
		// Without a folder key nothing can be looked up, so the request ends with a server error
		// before the base handling runs.
		if (fn == null){
			displayInternalServerError();
			return true;
		}
		super.handle();
		if (st != null && st.equals("add")){
			String folderPk = fn;
			FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
			if (folderHolder == null){
				request.setAttribute("errorMessage", "Invalid folder name specified.");
				showFolderNotifications(folderPk);
				return true;
			}else {
				String email = request.getParameter("email");
				// These are checkboxes: a flag is true when its parameter is present at all,
				// whatever its value.
				boolean isUpload = request.getParameter("upload") != null; 
				boolean isDownload = request.getParameter("download") != null;
				
				// A missing email becomes empty, so the validity check below reports it instead of
				// failing on null.
				if (email == null){
					email = "";
				}
				
				if (SmtpMailer.isValidEmail(email) == false){
					request.setAttribute("errorMessage", htmlEncode(email) + " does not appear to be a valid email address.");
					showFolderNotifications(folderPk);
					return true;
				}
				List list = folderHolder.getNotifications();
				boolean isEmailExists = false;
				for (int i=0; i < list.size(); i++){
					NotificationBean notificationBean = (NotificationBean)list.get(i);
					if (notificationBean.getEmail().equalsIgnoreCase(email)){
						// update
						isEmailExists = true;
						notificationBean.setDownload(isDownload);
						notificationBean.setUpload(isUpload);
						break;
					}
				}
				if (isEmailExists == false){
					// add
					NotificationBean notificationBean = new NotificationBean();
					// New entries are stored lower-cased, which keeps later case-insensitive
					// matches consistent.
					notificationBean.setEmail(email.toLowerCase());
					notificationBean.setDownload(isDownload);
					notificationBean.setUpload(isUpload);
					folderHolder.getNotifications().add(notificationBean);
				}
				
				// The change exists only in memory until save persists it.
				UserManager.getInstance().save();
				showFolderNotifications(folderPk);
				return true;
			}
		} else if (st != null && st.equals("remove")){
			String folderPk = fn;
			removeNotification(folderPk);
		} else {
			String folderPk = fn;
			showFolderNotifications(folderPk);
		}

		return true;
	}
	
	/**
	 * Removes at most the first entry whose address equals the email parameter, ignoring case. A
	 * missing or unknown address removes nothing, but the save and the re-render still happen.
	 */
	private void removeNotification(String folderPk){
		FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		if (folderHolder == null){
			request.setAttribute("errorMessage", "Invalid folder name specified.");
			showFolderNotifications(folderPk);
			return;
		}
		String email = request.getParameter("email");
		List list = folderHolder.getNotifications();
		for (int i=0; i < list.size(); i++){
			NotificationBean notificationBean = (NotificationBean)list.get(i);
			if (notificationBean.getEmail().equalsIgnoreCase(email)){
				list.remove(i);
				break;
			}
		}
		UserManager.getInstance().save();
		showFolderNotifications(folderPk);
	}
}
