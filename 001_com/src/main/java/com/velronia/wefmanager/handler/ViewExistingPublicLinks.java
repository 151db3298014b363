/*
 * Lists all public links on ExistingPublicLinks.jsp under the Configuration tab. With
 * st=removeLink, it first removes the link with the given id and saves the remaining links.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.PublicLinkManager;

import java.util.List;

/**
 * Shows existing public links and gives admin the ability to delete any of them.
 */
public class ViewExistingPublicLinks extends SynaManHandler {
	private void showExistingLinks(){
		int workerType = worker.getUserType();
		List links = PublicLinkManager.getInstance().getExistingLinks();

		// Pass the login name along for user type 1
		if (workerType == 1){
			request.setAttribute("lun", worker.getLoginName());
		}

		request.setAttribute("existingLinks", links);
		dispatchToJsp("ExistingPublicLinks.jsp");		
	}
	
	public boolean handle(){
		
		super.handle(); 
		String jp = null;
		jp = request.getParameter("st");

		request.setAttribute("selectedTab", "Configuration");
		
		if (jp != null && jp.equals("removeLink")){
			String id = request.getParameter("id");

			// Remove the link and save the remaining ones
			PublicLinkManager.getInstance().removeLink(id);
			PublicLinkManager.getInstance().saveLinks();
			showExistingLinks();

		} else{
			showExistingLinks();
		}
		return true;
	}

}
