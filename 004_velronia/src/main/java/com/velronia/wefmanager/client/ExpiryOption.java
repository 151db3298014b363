/*
 * Pairs a combo-box label with a day count; the box shows only the label.
 */
package com.velronia.wefmanager.client;

final class ExpiryOption {
	
	private String label;
	int days;
	
	ExpiryOption(javax.swing.JDialog dialog, String label, int days) {
		this.label = label;
		this.days = days;
	}
	
	public final String toString() {
		return label;
	}	
}
