/*
 * Lazily created singleton that loads user-interface branding from a properties file in the
 * branding folder and turns it into an HTML fragment. The constructor runs loadBranding, which
 * either creates a blank file and uses the default heading, or reads logo, text lines, anchor,
 * explorer title and template URL and builds logo or text HTML. createBrandingFile rewrites the
 * file but leaves the loaded fields alone, so changes appear only after init(true) builds a new
 * instance. initializeImage separately copies the branding resources folder into the images
 * folder.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

/**
 * The branding system. 
 */
public final class Brander {
	
	/** The HTML string built by reading the branding file **/
	private String brandString = null;
	
	/** Title of the explorer window **/
	private String explorerTitle = null;
	
	/** The anchor used for logo **/
	private String anchor;
	private String imageLogo = "";
	
	/** First row of content **/
	private String line1 = "";
	
	/** Second row of content **/
	private String line2 = "";
	
	private String rightImage = "";
	
	/** Custom template URL **/
	private String customTemplateUrl = "";

	private Brander(){
		this.brandString = loadBranding();
	}
	
	private static Brander instance = null;
	
	/**
	 * Creates the instance on first call and reuses it afterwards, so edits to the file are not
	 * reread until init(true) replaces it.
	 */
	public static Brander getInstance(){
		if( instance == null) instance = new Brander();
		
		return instance;
	}
	
	
	/**
	 * Clears the brand string and, if requested, recreates the shared instance.
	 * 
	 * @param cleanUp
	 */
	public final void init(boolean cleanUp){
		// Only this object's brand string is cleared; with cleanUp a fresh instance rereads the
		// file and becomes the shared one, while references to the old instance keep seeing null.
		brandString = null;
		if( cleanUp) instance = new Brander();
	}
	
	/**
	 * Writes the branding file using the passed in values. The right image is not stored.
	 */
	public final void createBrandingFile(String uname, String orgName, String _imageLogo, String _anchor, String rightImage, String explorerTitle, String customTemplateUrl){
		FileWriter fw = null;
		File f = brandingFile();
		Properties p = new Properties();
		
		// Creates the branding folder on first use so the writer can open the file.
		f.getParentFile().mkdirs();
		
		// Properties rejects null values with NullPointerException, so every argument written here
		// must be non-null; rightImage is accepted but not written.
		p.setProperty("Line1", uname);
		p.setProperty("Line2", orgName);
		p.setProperty("LogoImage", _imageLogo);
		p.setProperty("LogoAnchor", _anchor);
		p.setProperty("ExplorerTitle", explorerTitle);
		p.setProperty("CustomTemplateUrl", customTemplateUrl);
		
		try {
			fw = new FileWriter(f);
			p.store(fw, "Use this file to customize the user interface of Syncrify. Refer to http://docs.vendor.example/SynaManBranding.htm for details on how to modify this file.");
			fw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", e.getMessage());
		}
	}

	
	public final String getAnchor(){
		return this.anchor;
	}
	
	private File brandingFile() {
		return new File(this.getBrandingFolder(), "customBrand.txt");
	}

	/**
	 * The data folder string is joined to branding with no separator added, so it is expected to
	 * end with one.
	 */
	public final File getBrandingFolder(){
		return new File(StaticConfig.getInstance().getDataFolder() + "branding");
	}
	
	public final String getBrandString() {
		return brandString;
	}
	
	public final String getCustomTemplateUrl() {
		return customTemplateUrl;
	}
	
	private static String defaultBrandHtml(){
		String versionStr = VersionManager.getInstance().getMajorVersion() + "." + VersionManager.getInstance().getMinorVersion();
		String brandHtml = "<h1><span>SynaMan</span> " + versionStr + "</h1><h2>By Example Vendor Inc</h2>";
		return brandHtml;
	}
	
	public final String getExplorerTitle() {
		return explorerTitle;
	}
	
	public final String getImageLogo() {
		return imageLogo;
	}
	public final String getLine1() {
		return line1;
	}
	public final String getLine2() {
		return line2;
	}
	public final String getRightImage() {
		return rightImage;
	}

	
	public final void initializeImage(){
		// License types up to 2 skip resource copying entirely.
		if( new LicenseManager().getLicenseType() <= 2){
			return;
		}

		
		File srcFolder = new File(getBrandingFolder(), "resources");
		File destFolder = new File(StaticConfig.getInstance().getImagesFolder(true));
		
		// A missing, unreadable or empty resources folder gets a placeholder branded.css and
		// nothing is copied, so the next call finds that one file and copies it.
		if( srcFolder.exists() == false || srcFolder.listFiles() == null || srcFolder.listFiles().length == 0){
			// If there is no custom branding, at least create the CSS file
			srcFolder.mkdirs();
			File f = new File(srcFolder, "branded.css");
			CommonUtils.writeToFile(f, "/* Custom styles used in SynaMan */");
			return;
		}
		
		try {
			// The filter accepts every name, so the whole folder is copied; a failure is only
			// logged.
			CommonUtils.copyFolder(srcFolder, destFolder, new FilenameFilter(){
				public boolean accept(File dir, String fileName) {
					return true;
				}
			}, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to copy to resource folder. " + e.getMessage());
		}
	}


	/**
	 * Reads the branding file, creating an empty one if it does not exist, and builds the brand HTML.
	 * @return The Html string
	 */
	private String loadBranding() {
		File f = brandingFile();
		Properties p = new Properties();
		FileReader fr = null;
		
		// On first run a file with all keys blank is written and the default heading returned; the
		// fields keep their initial values, so anchor and explorerTitle stay null.
		if( f.exists() == false){
			FileWriter fw = null;
			
			f.getParentFile().mkdirs();
			
			p.setProperty("Line1", "");
			p.setProperty("Line2", "");
			p.setProperty("LogoImage", "");
			p.setProperty("LogoAnchor", "");
			p.setProperty("ExplorerTitle", "");
			p.setProperty("CustomTemplateUrl", "");
			
			try {
				fw = new FileWriter(f);
				p.store(fw, "Use this file to customize the user interface of SynaMan. Refer to http://docs.vendor.example/SynaManBranding.htm for details on how to modify this file.");
				fw.close();
			} catch (IOException e) {
				LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", e.getMessage());
			}
			
			return defaultBrandHtml();
		}
		
		// A read failure is logged and parsing continues with whatever was loaded, possibly
		// nothing, so absent keys take their empty defaults below.
		try {
			fr = new FileReader(f);
			p.load(fr);
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", e.getMessage());
		}
		
		this.imageLogo = p.getProperty("LogoImage", "");
		this.line1 = p.getProperty("Line1", "");
		this.line2 = p.getProperty("Line2", "");
		this.anchor = p.getProperty("LogoAnchor", "");
		this.explorerTitle = p.getProperty("ExplorerTitle", "");
		this.customTemplateUrl = p.getProperty("CustomTemplateUrl", "");
		
		// Build the brand string
		if( imageLogo.trim().length() == 0){
			if( line1.trim().length() == 0 && line2.trim().length() == 0){
				return defaultBrandHtml();
			} else {
				return "<h1>" + line1 + "</h1><h2>" + line2 + "</h2>"; 
			}
		} else {
			// Now verify if the logo image exists
			File logoF = new File(StaticConfig.getInstance().getDataFolder() + "branding/" + imageLogo);
			File logoDest = new File("htdocs/webapps/ROOT/images/" + imageLogo);
			
			if( logoF.exists() == false){
				LoggingFW.log( 40000, 
							   "com.velronia.wefmanager.bean.Brander",
							   "Branding logo file ' " + logoF.getAbsolutePath() + "' not found. Cannot apply branding.");
				return defaultBrandHtml();
			} 
			
			
			try {
				CommonUtils.copyFile(logoF, logoDest);
				// A non-blank anchor wraps the logo in a link.
				if( this.getAnchor().trim().length() > 0){
					return "<a href=\"" + anchor + "\"><img src=\"images/" + imageLogo + "\" border=\"0\" /></a>";
				} else {
					return "<img src=\"images/" + imageLogo + "\" />";
				}
			} catch (IOException e) {
				LoggingFW.log( 40000, 
							   "com.velronia.wefmanager.bean.Brander", 
							   "Unable to copy branding logo. " + e.getMessage());
				return defaultBrandHtml();
			}
		}
	}

}
