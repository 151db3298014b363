/*
 * Applies one message to a StatusDialog: null, empty or whitespace-only text hides it; otherwise
 * the label text is set before the dialog is shown.
 */
package com.velronia.wefmanager.client;

final class StatusUpdateTask implements Runnable {
	private final String message;
	private StatusDialog dialog = null;
	StatusUpdateTask (StatusDialog dialog, String message) {
		this.dialog = dialog;
		this.message = message;
	}
	public final void run() {
		if (message == null || message.trim().length() == 0) {
			dialog.setVisible(false);
		}else {
			dialog.messageLabel.setText(message);
			dialog.setVisible(true);
		}
	}
}
