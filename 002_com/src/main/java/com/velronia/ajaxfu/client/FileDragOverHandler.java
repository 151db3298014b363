/*
 * Adds the hover style to the drop label on every drag-over event; the leave and drop handlers
 * take it off again.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;

  final class FileDragOverHandler implements DragOverHandler
  {
	  private AjaxFileUpload uploadPanel;

	  FileDragOverHandler(AjaxFileUpload uploadPanel)
	  {
		  this.uploadPanel = uploadPanel;
	  }

	  @Override
	  public final void onDragOver(DragOverEvent event)
	  {
		  uploadPanel.dropLabel.addStyleName("fileLandingAreaHover");
	  }
  }
