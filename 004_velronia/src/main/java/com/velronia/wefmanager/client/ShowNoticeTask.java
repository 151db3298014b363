/*
 * Runnable that waits three seconds, then shows a message in a new HtmlDialog over the window that
 * holds panel.
 */
package com.velronia.wefmanager.client;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.velronia.utils.MiscUtils;

final class ShowNoticeTask implements Runnable
{
	/** the parent container */
	private final JPanel panel;

	/** the message to show */
	private final String message;

	/**
	 * Class constructor.
	 * 
	 * @param owner the remote panel object
	 * @param panel the parent container.
	 * @param message the message to show
	 */
	ShowNoticeTask(final BrowserPanel owner, final JPanel panel, final String message)
	{
		this.panel = panel;
		this.message = message;
	}

	/**
	 * Waits three seconds, then shows the message in a dialog.
	 */
	public final void run()
	{
		// The wait blocks whichever thread runs this task for the full 3000 ms.
		MiscUtils.sleep(3000);
		// The window is looked up after the wait; a panel in no window yields null here.
		final Window window = SwingUtilities.getWindowAncestor(this.panel);
		new HtmlDialog(window, true, 5000).updateText(this.message);
	}
}
