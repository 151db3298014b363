/*
 * Handles the getConfigParameters reply from onModuleLoad and builds the page's upload UI. When
 * the config allows drag and drop, it assembles a comment area, a drop label and the Uploader
 * button, and wires the Uploader listeners and the drop handlers. Otherwise, it uses
 * buildUploadForm. Either widget is added to the host element "uploadPanel". A failed request only
 * shows an alert, so no UI is built.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import org.wisepersist.gwt.uploader.client.Uploader;

final class UploadPanelConfigCallback implements AsyncCallback
{
	private AjaxFileUpload uploadPanel;
	
	UploadPanelConfigCallback(AjaxFileUpload uploadPanel)
	{
		this.uploadPanel = uploadPanel;
	}
	public final void onFailure(Throwable arg0)
	{
		// Same alert rule as UploadActionConfigCallback: AFEException messages are shown alone,
		// and other failures get the COMMUNICATION_ERROR prefix.
		if (arg0 instanceof AFEException)
		{
			final String title = "";
			final String message = arg0.getMessage();
			if (title != null && title.trim().length() != 0)
				Window.alert(title + " - ERROR: " + message);
			else
				Window.alert(message);
			return;
		}
		else
		{
			final String title = AjaxFileUpload.COMMUNICATION_ERROR;
			final String message = arg0.getMessage();
			if (title != null && title.trim().length() != 0)
				Window.alert(title + " - ERROR: " + message);
			else
				Window.alert(message);
			return;
		}
	}

	public final void onSuccess(Object arg0)
	{
		ConfigParamHolder config = (ConfigParamHolder)arg0;
		// Stored before building, because buildUploadForm reads config to set the form action.
		uploadPanel.config = config;
		Widget uploaderWidget;
		if( uploadPanel.config.isAllowDragDropFileUpload())
		{
			
			VerticalPanel panel = new VerticalPanel();
			// One comment area serves the whole session. UploadStartListener reads its current
			// text at each upload start, so every file sent after an edit carries the new text.
			final TextArea commentArea = new TextArea();

			// Check whether DnD is supported by the browser
			if( DragDropEventBase.isSupported())
			{
				// The drop handlers are attached even in the unsupported branch; only the label
				// text and style differ.
				uploadPanel.dropLabel = new Label(uploadPanel.config.getDndUploadLabelMessage());
				uploadPanel.dropLabel.setStyleName("fileLandingArea");
			}
			else
			{
				uploadPanel.dropLabel = new Label(uploadPanel.config.getDndUploadWhenNotSupported());
				uploadPanel.dropLabel.setStyleName("fileLandingAreaDndNotSupported");
			}

			// Button image loads from the module base URL at 61×22 px; clicking it opens file
			// selection rather than starting an upload.
			uploadPanel.uploader.setUploadURL(uploadPanel.config.getUploadUrl())
				.setButtonImageURL( GWT.getModuleBaseURL() + "XPButtonUploadText_61x22.png") 
				.setButtonWidth(61) 
				.setButtonHeight(22)
				.setButtonCursor(Uploader.Cursor.HAND) 
				.setButtonAction(Uploader.ButtonAction.SELECT_FILES)

			;
			// Chain of events: dialog complete starts the upload, upload start sends the comment
			// and shows the status window, upload complete starts the next file or finishes, and
			// both error listeners alert.
			uploadPanel.uploader.setUploadStartHandler(new UploadStartListener(uploadPanel, commentArea));
			uploadPanel.uploader.setUploadCompleteHandler(new UploadCompleteListener(uploadPanel));
			uploadPanel.uploader.setFileQueueErrorHandler(new FileQueueErrorListener(uploadPanel));
			uploadPanel.uploader.setUploadErrorHandler(new UploadErrorListener(uploadPanel));
			uploadPanel.uploader.setFileDialogCompleteHandler(new FileDialogCompleteListener(uploadPanel));
			// Dropping queues the files on the Uploader; drag-over and drag-leave toggle the hover
			// style.
			uploadPanel.dropLabel.addDropHandler(new FileDropHandler(uploadPanel));
			uploadPanel.dropLabel.addDragOverHandler(new FileDragOverHandler(uploadPanel));
			uploadPanel.dropLabel.addDragLeaveHandler(new FileDragLeaveHandler(uploadPanel));

			commentArea.setCharacterWidth(40);
			commentArea.setVisibleLines(3);
			panel.setSpacing(5);
			panel.add(new HTML(uploadPanel.config.getLabelForUserComments()));
			panel.add(commentArea);
			// Panel order: caption, comment area, drop label, then the Uploader button.
			panel.add(uploadPanel.dropLabel);
			panel.add(uploadPanel.uploader);
			uploaderWidget = panel;
		}
		else
		{
			uploaderWidget = uploadPanel.buildUploadForm();
		}
		// The host page must contain an element with id "uploadPanel", since RootPanel.get returns
		// null when no element has that id.
		RootPanel.get("uploadPanel").add(uploaderWidget);
	}
}
