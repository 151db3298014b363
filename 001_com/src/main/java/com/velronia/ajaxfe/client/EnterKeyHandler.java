/*
 * Makes the Enter key in an InputBox text box act like its Ok button, with the same blank-text
 * check and handler call.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;

/**
 * Accepts the input box value when the Enter key is pressed
 */
final class EnterKeyHandler implements KeyUpHandler {
	private final int action;
	private InputBox inputBox;
	EnterKeyHandler(InputBox inputBox, int action){
		this.inputBox = inputBox;
		this.action = action;
	}
	
	
	@Override
	public final void onKeyUp(KeyUpEvent keyEvent) {
		if (keyEvent.getNativeKeyCode() == KeyCodes.KEY_ENTER){
			if (inputBox.textBox.getText().length() == 0) Window.alert("You cannot leave the text blank.");
			else {
				// The action value tells the handler which prompt this answer belongs to, and the
				// box hides only after the handler returns.
				inputBox.handler.inputBoxOkClicked(action, inputBox.textBox.getText());
				inputBox.hide();
			}
		}
	}
}
