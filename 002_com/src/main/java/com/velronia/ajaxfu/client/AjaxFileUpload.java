/*
 * GWT entry point for the upload page. onModuleLoad asks the server for configuration, and
 * UploadPanelConfigCallback then builds either a drag-and-drop Uploader panel or the plain form
 * from buildUploadForm. The package's handler classes share this object's fields: formPanel,
 * statusWindow, config, uploader, dropLabel and uploadedFileNames. Every upload first sends its
 * user comment through sendFileComments. On the form path, the form is submitted only after that
 * call succeeds. The class is also the status window's abort handler.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.wisepersist.gwt.uploader.client.Uploader;

public class AjaxFileUpload implements EntryPoint, UploadAbortHandler
{
	/**
	 * Used by the config callbacks as the alert title for failures that are not AFEException.
	 */
	protected static final String COMMUNICATION_ERROR = "Communication error occurred. Try reconnecting to the remote machine.";
    
	/**
	 * Async proxy generated by GWT.create; every server call in this package goes through this one
	 * instance.
	 */
	final AjaxFileUploadServiceAsync rpcService = (AjaxFileUploadServiceAsync) GWT.create(AjaxFileUploadService.class);
	 
	/**
	 * Assigned only by buildUploadForm; CommentSubmitCallback submits it and
	 * UploadActionConfigCallback sets its action.
	 */
	FormPanel formPanel;
	/**
	 * Created lazily by displayUploadStatusWindow and reused for later uploads.
	 */
	FileUploadStatusWindow statusWindow = null;
	/**
	 * Replaced by the server's ConfigParamHolder in both config callbacks.
	 */
	ConfigParamHolder config = new ConfigParamHolder();
	
	/**
	 * Raw list to which UploadStartListener appends each file name when its upload begins.
	 */
	List uploadedFileNames = new ArrayList();

	Uploader uploader = new Uploader();
	/**
	 * Set only on the drag-and-drop path; the drop, drag-over and drag-leave handlers restyle it.
	 */
	Label dropLabel;
	//*************************************************
	// UploadAbortHandler methods
	//*************************************************
	@Override
	public void abortUploads(String fileName)
	{
		// Sends two fixed strings for the first two parameters and the file name as the third; the
		// reply goes to NoOpCallback.
		rpcService.abortUploads("InvalidMountingPoint", 
								"InvalidPathName", fileName, new NoOpCallback(this));
	}

	/**
	 * Builds a multipart POST form whose Upload button sends the comment first, then submits
	 * through CommentSubmitCallback.
	 */
	final Widget buildUploadForm()
	{
		formPanel = new FormPanel();
		formPanel.setEncoding(FormPanel.ENCODING_MULTIPART);
		formPanel.setMethod(FormPanel.METHOD_POST);
        
		// Try to set character encoding to UTF-8 
        try 
        { 
        		// Any failure here is swallowed, so the form is still built and uses the browser's
        		// default charset.
        		FormElement formElement = FormElement.as(formPanel.getElement()); 
        		formElement.setAcceptCharset("UTF-8"); 
        } 
        catch ( Throwable t ) 
        { 

        } 

		VerticalPanel panel = new VerticalPanel();
		final FileUpload upload = new FileUpload();
		final TextArea commentArea = new TextArea();
		// The click handler does not submit the form itself; submission waits for the comment RPC
		// to succeed.
		final Button uploadButton = new Button("Upload file", new UploadButtonClickHandler(this, upload, commentArea));
		uploadButton.setTitle("Click here to upload the selected file"); 
		// This name becomes the multipart field name of the file part in the POST body.
		upload.setName("uploadFormElement");
		upload.setStyleName("UploadForm");
		uploadButton.setStyleName("UploadFormButton");
		panel.add(new HTML("<b>Step 1</b>: Select a file."));
		panel.add(upload);
		panel.add(new HTML("<br><br><b>Step 2</b>: Click the button below."));
		panel.add(uploadButton);
		panel.add(new HTML("<br><br><b>Optional Step</b>: User Comment."));
		commentArea.setCharacterWidth(40);
		commentArea.setVisibleLines(5);
		panel.add(commentArea);
        formPanel.addSubmitHandler(new UploadFormSubmitHandler(this, upload));
        formPanel.addSubmitCompleteHandler(new UploadCompleteHandler(this));
        formPanel.setWidget(panel);
       
        // Request configuration from the server if it is not loaded yet.
        if( config == null)
        {
			// The form action stays unset until UploadActionConfigCallback receives the config.
			rpcService.getConfigParameters( new UploadActionConfigCallback(this));
        }
        else
        {
			formPanel.setAction(config.getUploadUrl());
        }
		return formPanel;
	}

	/**
	 * Lazily creates the status window, resets and shows it centred, then starts polling.
	 */
	protected void displayUploadStatusWindow()
	{
		if (statusWindow == null)
			statusWindow = new FileUploadStatusWindow(this);
		// setRunning also zeroes the completion counter and restores the Abort label, so a reused
		// window starts fresh.
		statusWindow.setRunning(true);
		statusWindow.setFileNameText("Initializing. Please wait...");
		statusWindow.setPopupPositionAndShow(new CenterPositionCallback(this));
		// A new timer is created on each call, and this method keeps no reference to it.
		Timer timer = new StatusPollTimer(this);
		// Starts a repeating timer that fires StatusPollTimer every 1000 ms while the upload
		// runs.
		timer.scheduleRepeating(1000);
	}
	//*************************************************
	// This is the entry point method. 
	//*************************************************
	public void onModuleLoad()
	{
		// The UI is built only when this reply arrives; if it fails, an alert is shown and the
		// page gets no upload widget.
		rpcService.getConfigParameters( new UploadPanelConfigCallback(this));
	}
	//*************************************************
	//  File upload comment submission handler
	//*************************************************

	protected void sendFileComments( List fileNames, String comments, boolean submitFile) 
	{
	    // Send the comments to the server.
	      rpcService.setFileComment(fileNames, comments, new CommentSubmitCallback(this, submitFile));
	}
}
