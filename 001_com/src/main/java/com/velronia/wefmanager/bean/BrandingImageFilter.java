/*
 * Accepts a file when its lower-cased name ends in .png, .gif or .jpg. Brander.initializeImage
 * uses it to pick images from the branding resources folder, so "Logo.PNG" passes while
 * "logo.jpeg" does not.
 */
package com.velronia.wefmanager.bean;

import java.io.File;
import java.io.FileFilter;

final class BrandingImageFilter implements FileFilter {

	BrandingImageFilter( Brander brander) {		
	}
	
	public final boolean accept(File file) {
		
		String path = file.getName().toLowerCase();
		if( path.endsWith( ".png") || path.endsWith( ".gif") || path.endsWith( ".jpg"))			
			return true;
					
		return false;
	}

}
