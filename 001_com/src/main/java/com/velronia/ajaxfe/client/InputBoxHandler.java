/*
 * Callback contract for an InputBox's Ok button, giving back the caller's action code with the
 * entered text.
 */
package com.velronia.ajaxfe.client;

/**
 * Receives the text entered in an InputBox. action is the value the caller gave the box, so one
 * handler can serve several boxes.
 */
public interface InputBoxHandler {
	public void inputBoxOkClicked(int action, String text);
}
