package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.Timer;

final class StatusPollTimer extends Timer{
	com.velronia.ajaxfu.client.AjaxFileUpload owner;
	StatusPollTimer(com.velronia.ajaxfu.client.AjaxFileUpload owner){
		this.owner = owner;
	}
	/**
	 * Polls the remote server for the status of the file upload.
	 */
	public final void run() {
		// The request goes out before the running check, so one more poll is sent after the window
		// closes.
		owner.rpcService.getUploadingFileStatus(new StatusPollCallback(this));
		
		// Our FileUploadStatusWindow has presumably been closed, now we can cancel the timer
		if (!owner.statusWindow.isRunning()) this.cancel();
	}
	
}
