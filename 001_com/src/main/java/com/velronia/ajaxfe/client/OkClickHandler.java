/*
 * Handles the Ok button of either an InputBox or a PromptBox; the constructor that ran decides the
 * path, since it sets only that box's field.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

/**
 * Class that looks after button actions
 */
final class OkClickHandler implements ClickHandler {
	private final int action;
	private InputBox inputBox;
	private PromptBox promptBox;
	OkClickHandler(InputBox inputBox, int action){
		this.inputBox = inputBox;
		this.action = action;
	}
	OkClickHandler(PromptBox promptBox){
		this.promptBox = promptBox;
		this.action = 0;
	}
	
	@Override
	public final void onClick(ClickEvent event) {
		// A prompt takes any text, empty included.
		if (promptBox != null) {
			PromptBox.submitAnswer(promptBox);
			return;
		}
		// Empty text is refused with an alert and the box stays open, so the handler never gets an
		// empty answer from this button.
		if (inputBox.textBox.getText().length() == 0) Window.alert("You cannot leave the text blank.");
		else {
			inputBox.handler.inputBoxOkClicked(action, inputBox.textBox.getText());
			inputBox.hide();
		}
	}
}
