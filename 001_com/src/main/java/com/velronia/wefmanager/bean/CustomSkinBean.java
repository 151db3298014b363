package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.util.CustomSkinSettings;

/*
 * The class is a wrapper over the CustomSkinSettings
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
		CustomSkinSettings.getInstance(); // Make sure that it is never null
		return CustomSkinSettings.getCustomCss();
	}
	
	public String getEndingHead() {
		return CustomSkinSettings.getInstance().getEndingHead();
	}
	
	public String getFromEndingHeadToBody() {
		return CustomSkinSettings.getInstance().getFromEndingHeadToBody();
	}
	
	public String getEntireHeaderAfterBody() {
		return CustomSkinSettings.getInstance().getEntireHeaderAfterBody();
	}
	public String getFooter() {
		return CustomSkinSettings.getInstance().getFooter();
	}
	public boolean enabled() {
		return CustomSkinSettings.getInstance().isEnabled();
	}
}
