/*
 * Loads the user interface branding from customBrand.txt in the branding folder and turns it into
 * the HTML brand fragment the pages show. A single shared instance does this loading in its
 * private constructor. The first getInstance call therefore reads the file, or creates it if it is
 * missing, and init(true) replaces the instance so the file is read again. createBrandingFile
 * writes new settings back to the same file. initializeImage copies image resources into the
 * images folder for higher user levels. Read and write failures are logged and fall back to the
 * default brand rather than propagating.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.LicenseChecker;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public final class Brander {

	/**
	 * Holds the HTML computed by loadBranding; init clears it to null on the current instance.
	 */
	private String brandString = null;
	private String explorerTitle = null;
	/**
	 * anchor and explorerTitle stay null when the file had to be created, because loadBranding
	 * returns before reading any property in that case.
	 */
	private String anchor, imageLogo, line1, line2, rightImage;
	private String customTemplateUrl = "";
	/**
	 * Created lazily by getInstance and replaced by init(true).
	 */
	private static Brander instance = null;
	
	public static Brander getInstance() {
		if( instance == null) instance = new Brander();
		return instance;
	}
	private Brander() {
		// Empty defaults, so these getters return empty strings rather than null when loadBranding
		// returns early after creating the file.
		imageLogo = ""; 
		line1 = ""; 
		line2 = ""; 
		rightImage = ""; 
		
		brandString = loadBranding();
	}

	/**
	 * Overwrites the whole file with the given values; rightImage is not among the stored keys.
	 * Properties.setProperty throws NullPointerException for a null argument, so every value must
	 * be non-null. The running instance keeps its old values until init(true) reloads the file.
	 */
	public final void createBrandingFile( String line1, String line2, String imageLogo, String anchor, String rightImage, String explorerTitle, String customTemplateUrl) {
		File file = this.getBrandingFile();
		Properties props = new Properties();

		(file.getParentFile()).mkdirs(); // Create the parent folder if that does not exist
		
		props.setProperty("Line1", line1);
		props.setProperty("Line2", line2);
		props.setProperty("LogoImage", imageLogo);
		props.setProperty("LogoAnchor", anchor);
		props.setProperty("ExplorerTitle", explorerTitle);
		props.setProperty("CustomTemplateUrl", customTemplateUrl);
		try {
			FileWriter fw = new FileWriter(file);
			props.store(fw, "Use this file to customize the user interface of Syncrify. Refer to http://web.vendor.example/SynaManBranding.htm for details on how to modify this file.");
			fw.close();			
		} catch (IOException ioe) {			
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", ioe.getMessage());
		}
	}
	
	public final String getAnchor() {
		return anchor;
	}
	
	private File getBrandingFile() {
		/*
		 * The first time the user runs the app, the customBrand.txt file should not exist. 
		 * In this case, we will simply create a properties file of our own 
		 */
		return new File( this.getBrandingFolder(), "customBrand.txt");
	}
	
	public final File getBrandingFolder() {	
		// The data folder string is concatenated directly, so it must end with a separator for
		// branding to sit inside it.
		File brandingFolder = new File( StaticConfig.getInstance().getDataFolder() + "branding");
		return brandingFolder;
	}

	public final String getBrandString() {
		return brandString;
	}
	
	public final String getCustomTemplateUrl() {
		return customTemplateUrl;
	}
	
	private static String buildDefaultBrand() {
		
		String brand = "<h1><span>SynaMan</span> ";
		
		// Major and minor version joined with a dot, so 5 and 2 give "5.2".
		String version = "" + VersionManager.getInstance().getMajorVersion() + "." + VersionManager.getInstance().getMinorVersion();

		brand = brand + version + "</h1><h2>" +
							"By Example Software" +
							"</h2>";
		return brand;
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
	
	/**
	 * With forceReload false, only the cached brand string on this instance is cleared. With true,
	 * a new instance reads the file again and later getInstance calls return it, while callers
	 * holding the old reference keep its values.
	 */
	public final void init( boolean forceReload) {
		brandString = null;
		if( forceReload) 
			instance = new Brander();  // reload the file
	}
	
	/**
	 * Copies the images (png, gif, jpg) from the branding resources folder to the images folder.
	 * When the resources folder is missing or empty, it is created together with a default branded.css.
	 * Nothing is done for user levels of 2 or lower.
	 */
	public final void initializeImage() {
		LicenseChecker lc = new LicenseChecker();
		int useerLevel = lc.getUserLevel();
		if( useerLevel <= 2) 
			return;
		
		File resourceFolder = new File( getBrandingFolder(), "resources");
			
		File destination = new File(StaticConfig.getInstance().getImagesFolder( true)); 
		
		/*
		 * Copy the images under resources to the images folder
		 */
		if( resourceFolder.exists() && resourceFolder.listFiles() != null && resourceFolder.listFiles().length != 0) {
			try {
				// BrandingImageFilter accepts only names ending in .png, .gif or .jpg.
				CommonUtils.copyFolder( resourceFolder, destination, new BrandingImageFilter(this), false);
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, "Unable to copy to resource folder. " + ioe.getMessage());				
			}
		}else {
			resourceFolder.mkdirs();
			File tempFile = new File( resourceFolder, "branded.css"); 
			CommonUtils.writeFile( tempFile, "/* Custom styles used in SynaMan */"); // create a default branded.css file
		}
	}	

	
	/**
	 * Reads customBrand.txt, creating it with empty values when it does not exist, and returns 
	 * the HTML used as brand: 
	 * 
	 * 1- the logo image (wrapped in a link when LogoAnchor is set), copied to the images folder 
	 * 2- Line1 and Line2 when no logo is set 
	 * 3- the default brand when nothing is set or the logo cannot be used 
	 */
	private String loadBranding() {
		File file = getBrandingFile();
		Properties props = new Properties();

		// A missing file means the template is written with every key empty and the default brand
		// is returned without reading anything further.
		if( file.exists() == false) {
			(file.getParentFile()).mkdirs(); // Create the parent folder if that does not exist
			
			props.setProperty("Line1", "");
			props.setProperty("Line2", "");
			props.setProperty("LogoImage", "");
			props.setProperty("LogoAnchor", "");
			props.setProperty("ExplorerTitle", "");
			props.setProperty("CustomTemplateUrl", "");
			try {
				FileWriter fw = new FileWriter(file);
				props.store(fw, "Use this file to customize the user interface of SynaMan. Refer to http://web.vendor.example/SynaManBranding.htm for details on how to modify this file.");
				fw.close();			
			} catch (IOException ioe) {			
				LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", ioe.getMessage());
			}
			
			return buildDefaultBrand();
		}
		
		
		try{
			FileReader fr = new FileReader(file);
			// On a read failure the error is logged, and the empty props give every key its empty
			// default below, which leads to the default brand.
			props.load( fr);
			fr.close();
		}catch( IOException ioe) {
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", ioe.getMessage());
		}
		
		this.imageLogo = props.getProperty("LogoImage", "");
		this.line1 = props.getProperty("Line1", "");
		this.line2 = props.getProperty("Line2", "");
		this.anchor = props.getProperty("LogoAnchor", "");
		this.explorerTitle = props.getProperty("ExplorerTitle", "");
		this.customTemplateUrl = props.getProperty("CustomTemplateUrl", "");
		
		// Blank means empty after trimming. If Line1 is "Files" and Line2 is empty, the result is
		// "<h1>Files</h1><h2></h2>"; the text values go into the HTML unescaped.
		if( imageLogo.trim().length() == 0) {
			// No image. How about the text
			if( line1.trim().length() == 0 && line2.trim().length() == 0)
				return buildDefaultBrand();
			
			return "<h1>" + this.line1 + "</h1><h2>" + line2 + "</h2>";
		}
		
		// There is an image. Copy it over to the images folder
		File src = new File( StaticConfig.getInstance().getDataFolder() + "branding/" + imageLogo);
		// The destination is relative to the process working directory, and the returned img tags
		// refer to it through the images/ prefix.
		File dest = new File( "htdocs/webapps/ROOT/images/" + imageLogo); 
		
		// A missing logo source only logs and falls back; the text lines are not used in this
		// case.
		if( src.exists() == false) {
			// The logo named in the file is not present in the branding folder
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", "Branding logo file ' " + src.getAbsolutePath() + "' not found. Cannot apply branding." ) ;
			return buildDefaultBrand();			
		}
		
		try {
			CommonUtils.copyFile( src, dest);
			// A non-blank LogoAnchor wraps the image in a link; anchor is non-null here because it
			// was just read with an empty default.
			if( getAnchor().trim().length() > 0)
				return "<a href=\"" + this.anchor + "\"><img src=\"images/" + imageLogo + "\" border=\"0\" /></a>";
			return "<img src=\"images/" + imageLogo + "\" />";
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.wefmanager.bean.Brander", "Unable to copy branding logo. " + e.getMessage()) ;
		}
		
		// Reached only when copying the logo failed.
		return buildDefaultBrand();
	}	
}
