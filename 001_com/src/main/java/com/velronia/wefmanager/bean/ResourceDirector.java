/*
 * A lazily created shared instance that composes vendor URLs from a chosen host and fixed path
 * suffixes.
 */
package com.velronia.wefmanager.bean;

import com.velronia.sradef.config.StaticConfig;

/*
 * Builds the vendor URLs from which resources are loaded. The plain http 
 * address comes from the setting vendorUrl of server.properties.
 */
public class ResourceDirector {

	private static ResourceDirector instance = null;
	
	private ResourceDirector() {
		
	}

	/*
	 * Make sure it is never null
	 * 
	 */
	public static ResourceDirector getInstance() {
		if( instance == null) instance = new ResourceDirector();
		
		return instance;
	}
	
	
	public String getResourceDownloadUrl( ) {
		// Always built on the plain, configurable host.
		return this.getVendorUrlHost( false) + "SynaMan/";
	}

	public String getVendorUrlHost( boolean secured) {

		// Secured requests always use the fixed https host. Plain requests read vendorUrl with a
		// fixed default, so a configured value must end with a slash for the appended paths to
		// join correctly.
		if( secured)
			return "https://vendor.example/";
		else
			return StaticConfig.getInstance().getProperty("vendorUrl", "http://vendor.example/");
		
	}
	
	public String getVendorUrlAndPath( boolean secured) {
		return getVendorUrlHost( secured) + "ExampleWebApp/";
	}
}
