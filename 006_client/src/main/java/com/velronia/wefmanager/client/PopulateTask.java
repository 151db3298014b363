/*
 * Builds the MainPanel on the event thread in a fixed order: components, content, layout,
 * locations, a default first selection, and only after those the listeners.
 */
package com.velronia.wefmanager.client;

final class PopulateTask implements Runnable {

	private MainPanel host;		// Host class

	PopulateTask( MainPanel host) {
		this.host = host;
	}
	
	public final void run() {
		
		// UI component must be manipulated in the Event-Dispatching thread
		host.initComponents();

		// Populate the other components
		host.populate();
		host.initLayout();
		host.loadLocations();

		if( host.locationList.getModel().getSize() > 0) {
			host.locationList.setSelectedIndex( 0);
		}
		
		host.initListeners();
	}
}
