package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;

final class CenterPositionCallback implements PopupPanel.PositionCallback {
	private com.velronia.ajaxfu.client.AjaxFileUpload owner;
	
	CenterPositionCallback(AjaxFileUpload owner){
		this.owner = owner;
	}
	/**
	 * Centers the statusWindow in the browser window using
	 * the supplied size of the popup
	 */
	public final void setPosition(int offsetWidth, int offsetHeight) {
		// For example, a 1000 px wide window and a 400 px popup give left 300. A popup larger than
		// the window gives a negative offset.
		int left = (Window.getClientWidth()  - offsetWidth)  / 2;
		int top =  (Window.getClientHeight() - offsetHeight) / 2;
        owner.statusWindow.setPopupPosition(left, top);		
	}
}
