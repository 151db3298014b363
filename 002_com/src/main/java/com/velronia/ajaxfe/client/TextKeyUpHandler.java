/*
 * Key-up listener for a prompt's text box that sends the answer through the static
 * PromptBox.submitAnswer for the box it was built with, the same path the Ok button uses.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;

/**
 * Enter in the prompt's input box answers the prompt, as the Ok button does; other keys are ignored.
 */
final class TextKeyUpHandler implements KeyUpHandler
{
	private PromptBox box;

	TextKeyUpHandler( PromptBox box)
	{
		this.box = box;
	}

	@Override
	public final void onKeyUp( KeyUpEvent event)
	{
		// Keys other than Enter fall through without any effect.
		if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
			PromptBox.submitAnswer( box);
	}
}
