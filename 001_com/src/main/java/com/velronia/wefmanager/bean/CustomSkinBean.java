/*
 * Exposes the branding template's CSS, header pieces, footer and enabled flag as instance getters,
 * so pages can read them as bean properties. Every call goes straight to the BrandingTemplate
 * singleton, so changes there show here immediately.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.util.BrandingTemplate;

/*
 * The class is a wrapper over the BrandingTemplate
 */
public class CustomSkinBean {	

	
	private static CustomSkinBean instance = null;
		
	private CustomSkinBean() {
	}
	
	public static CustomSkinBean getInstance() {
		if( instance == null) instance = new CustomSkinBean();			
		
		return instance;
	}
	
	public String getCustomCss() {
		// getCustomCss is static on BrandingTemplate, so getInstance is called first only to make
		// sure the template has been created before the static value is read.
		BrandingTemplate.getInstance(); // Make sure that it is never null
		return BrandingTemplate.getCustomCss();
	}
	
	public String getEndingHead() {
		return BrandingTemplate.getInstance().getEndingHead();
	}
	
	public String getFromEndingHeadToBody() {
		return BrandingTemplate.getInstance().getFromEndingHeadToBody();
	}
	
	public String getEntireHeaderAfterBody() {
		return BrandingTemplate.getInstance().getEntireHeaderAfterBody();
	}
	public String getFooter() {
		return BrandingTemplate.getInstance().getFooter();
	}
	public boolean enabled() {
		return BrandingTemplate.getInstance().isEnabled();
	}
}
