/*
 * Runnable that applies a text to an HtmlDialog: text that is not blank replaces the content of
 * its textPane, and the dialog is shown.
 */
package com.velronia.wefmanager.client;

final class MessageTextUpdater implements Runnable
{
	/** the owner view object */
	private HtmlDialog view;

	/** the text */
	private final String text;

	/**
	 * Class constructor.
	 * 
	 * @param view the owner view object
	 * @param text the text to show
	 */
	MessageTextUpdater(final HtmlDialog view, final String text)
	{
		super();
		this.view = view;
		this.text = text;
	}

	/**
	 * Shows the dialog with the text, or hides it when the text is empty.
	 */
	public final void run()
	{
		// Null, empty or whitespace-only text such as "  " hides the dialog and leaves textPane as
		// it was.
		if (text != null && text.trim().length() != 0)
		{
			this.view.textPane.setText(text);
			this.view.setVisible(true);
		}
		else
		{
			this.view.setVisible(false);
		}
	}
}
