/*
 * Static-only hook; init's one effect is making the outbound queue singleton exist.
 */
package com.velronia.wefmanager.filechange;

/**
 * Starts the delivery of outbound mail.
 */
final class DeliveryManager {
	private DeliveryManager() {
	}

	/**
	 * Creates the outbound queue, which starts its flusher.
	 */
	static void init() {
		OutboundQueue.getInstance();
	}
}
