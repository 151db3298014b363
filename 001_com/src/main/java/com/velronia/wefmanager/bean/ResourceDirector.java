package com.velronia.wefmanager.bean;

/*
 * Builds the vendor URLs from which resources are loaded. To change 
 * the location of these resources, change the urls in this class.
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
		return this.getVendorUrlHost( false) + "SynaMan/";
	}

	public String getVendorUrlHost( boolean secured) {

		if( secured)
			return "https://vendor.example/";
		else
			return "http://vendor.example/";
		
	}
	
	public String getVendorUrlAndPath( boolean secured) {
		return getVendorUrlHost( secured) + "ExampleWebApp/";
	}
}
