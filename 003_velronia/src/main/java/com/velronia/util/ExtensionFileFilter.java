/*
 * File-chooser filter that always accepts directories, so the user can still browse into them, and
 * accepts other files only when their name ends with the stored extension.
 */
package com.velronia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose name ends with the given extension.
 */
final class ExtensionFileFilter extends FileFilter{
    private String extension;
    private String description;
    
    ExtensionFileFilter ( String _extension, String _description ) {
        this.extension = _extension;
        this.description = _description;
    }
    @Override
    public final boolean accept ( File file ) {
        
        if (file.isDirectory()) {
            return true;
        }

        
        String name = file.getName( );
        // A plain case-sensitive suffix test with no dot added, so "xml" also accepts "myxml" but
        // not "A.XML".
        if ( name.endsWith( this.extension ) ) {
            return true;
        }
        
        return false;
    }
    @Override
    public final String getDescription ( ) {
        return this.description;
    }
}
