/*
 * Lets a Swing file chooser list only directories and files whose names end with a given suffix,
 * shown under a fixed description.
 */
package com.velronia.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filters the files a user would see in his JFileChooser objects
 */

final class ExtensionFileFilter extends FileFilter{
  private String extension;
  private String description;

  ExtensionFileFilter(String ext, String description){
    this.extension = ext;
    this.description = description;
  }

  @Override
  final public boolean accept(File f){
    // Directories always pass, so the user can still browse into them.
    if (f.isDirectory())
      return true;
    String name = f.getName();
    // A case-sensitive suffix match with no dot added, so the suffix "htm" also matches "a.xhtm"
    // but not "A.HTM".
    return name.endsWith(this.extension);
  }

  @Override
  final public String getDescription(){
    return this.description;
  }
}
