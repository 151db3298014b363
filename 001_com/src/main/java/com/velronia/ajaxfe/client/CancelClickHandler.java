/*
 * Click handler for a Cancel button that hides the InputBox or PromptBox it was built with, so
 * that box's answer handler is never reached.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.DialogBox;

/**
 * Closes an InputBox or a PromptBox without an answer; the handler is not called.
 */
final class CancelClickHandler implements ClickHandler {
	/**
	 * Set by whichever constructor ran; onClick assumes it is not null.
	 */
	private DialogBox box;

	/**
	 * The action is not kept.
	 */
	CancelClickHandler(InputBox inputBox, int action){
		box = inputBox;
	}

	CancelClickHandler(PromptBox promptBox){
		box = promptBox;
	}

	@Override
	public final void onClick(ClickEvent event) {
		box.hide();
	}
}
