package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>This filename filter accepts all files except for the fiven files "." and ".."</p>
 */
final class NonDotFilter implements FilenameFilter {
    /**
     * Only the exact names "." and ".." are rejected. ".git" and a null name pass.
     */
    @Override
    public final boolean accept(File dir, String name) {
	if (name != null) {
	    if (name.equals(".")
		    || name.equals("..")
		    ) {
		return false;
	    }
	}
	return true;
    }
}
