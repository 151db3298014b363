/*
 * Accepts every file name; ZipArchiver.addDirectory uses it when no filter is passed.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>This filename filter accepts all files</p>
 */
final class AcceptAllFilter implements FilenameFilter {
    AcceptAllFilter(ZipArchiver archiver) {
    }

    @Override
    public final boolean accept(File dir, String name) {
	return true;
    }
}
