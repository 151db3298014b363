package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;

import org.wisepersist.gwt.uploader.client.Uploader;

  /**
   * Queues dropped files with the uploader and clears the hover style that FileDragOverHandler
   * set.
   */
  final class FileDropHandler implements DropHandler
  {
	  private AjaxFileUpload uploadPanel;

	  FileDropHandler(AjaxFileUpload uploadPanel)
	  {
		  this.uploadPanel = uploadPanel;
	  }

	  @Override
	  public final void onDrop(DropEvent event)
	  {
	    // Without preventDefault the browser would handle the drop itself instead of queueing the
	    // files.
	    event.preventDefault(); // Ensure that the browser does not perform
	                            // it's own file drop handling
	    uploadPanel.uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent())); // Queue up the files
	    // for upload upon
	    // drop
      uploadPanel.dropLabel.removeStyleName("fileLandingAreaHover");
	  }
  }
