package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A file upload widget. The selected file is posted to the UploadUrl read from
 * the remote service, and a status window shows the progress of the upload.
 * When the upload ends the browser is sent to the SuccessUrl or FailureUrl,
 * if one is configured.
 */
public class AjaxFileUpload implements EntryPoint, UploadAbortHandler {
	/**
	 * Message shown when the remote service cannot be reached
	 */
	protected static final String COMMUNICATION_ERROR = "Communication error occurred. Try reconnecting to the remote machine.";
	final AjaxFileUploadServiceAsync service = GWT.create(AjaxFileUploadService.class);
	FormPanel formPanel;
	/**
	 * Built on the first upload and then reused for later uploads.
	 */
	FileUploadStatusWindow statusWindow = null;
	/**
	 * A default instance, so the URL getters can be read before ConfigCallback replaces it with
	 * the server's values.
	 */
	ConfigParamHolder config = new ConfigParamHolder(); // Holds the config values read from the remote service.
	
	/**
	 * Calls the FileUploadService's abortUpload method to abort the 
	 * specified file upload process 
	 * @param fileNameToAbort The file name 
	 */
	public void abortUploads(String fileNameToAbort){
		// Only the file name identifies the upload. The first two arguments are fixed strings.
		// NoOpCallback ignores the result.
		service.abortUploads("InvalidMountingPoint", "InvalidPathName", fileNameToAbort, new NoOpCallback(this));
	}
	
	/**
	 * This is the entry point method.
	 */
	@Override
	public void onModuleLoad() {
		// The form action is set only when ConfigCallback succeeds. Until then the form has no
		// upload URL.
		formPanel = new FormPanel();
		// A file input's contents are sent only by a multipart POST form.
		formPanel.setEncoding("multipart/form-data");
		formPanel.setMethod(FormPanel.METHOD_POST);
		// Create a panel to hold all of the form widgets.
		VerticalPanel panel = new VerticalPanel();
		final FileUpload fileUpload = new FileUpload();
		Button uploadBtn = new Button("Upload file", new UploadClickHandler(this));
		uploadBtn.setTitle("Click here to upload the selected file");
		
		// The browser submits only named inputs. This is the field name the server receives.
		fileUpload.setName("uploadFormElement");
		fileUpload.setStyleName("UploadForm");
		uploadBtn.setStyleName("UploadFormButton");
		
		panel.add(new HTML("<b>Step 1</b>: Select a file."));
		panel.add(fileUpload);
		panel.add(new HTML("<br><br><b>Step 2</b>: Click the button below."));
		panel.add(uploadBtn);
		
		formPanel.addSubmitHandler(new UploadSubmitHandler(this, fileUpload));
		formPanel.addSubmitCompleteHandler(new UploadCompleteHandler(this));
		
		formPanel.setWidget(panel);
 
		// Read the location of the servlet and other parameters
	    service.getConfigParameters(new ConfigCallback(this));
	    
 		// Add the form to the div named uploadPanel
		RootPanel.get("uploadPanel").add(formPanel);		
	}
	
    /**
     * Creates the status window if it has not been created, then 
     * positions it in the middle of the screen and then displays the same.
     */
	protected void displayUploadStatusWindow(){
		// Create if not already done so
		if (statusWindow == null){
			statusWindow = new FileUploadStatusWindow(this);
		}
		// Resets the completion counter and the Abort button text for the new upload.
		statusWindow.setRunning(true);
		statusWindow.setFileNameText("Initializing. Please wait...");
		statusWindow.setPopupPositionAndShow(new CenterPositionCallback(this));
		
		// Now, keep polling the server every one second
		StatusPollTimer statusPollTimer = new StatusPollTimer(this);
		// Polls every 1000 ms. Each call starts a new timer, and that timer cancels itself once
		// the window stops running.
		statusPollTimer.scheduleRepeating(1000);	
	}
}
