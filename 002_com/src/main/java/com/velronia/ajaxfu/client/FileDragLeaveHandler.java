/*
 * Removes the hover style from the drop label when a drag leaves it, undoing FileDragOverHandler;
 * FileDropHandler also removes it after a drop.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;

  final class FileDragLeaveHandler implements DragLeaveHandler
  {
	  private AjaxFileUpload uploadPanel;

	  FileDragLeaveHandler(AjaxFileUpload uploadPanel)
	  {
		  this.uploadPanel = uploadPanel;
	  }

	  @Override
	  public final void onDragLeave(DragLeaveEvent event)
	  {
		  uploadPanel.dropLabel.removeStyleName("fileLandingAreaHover");
	  }
  }
