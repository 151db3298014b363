/*
 * Holds the outcome of one file change: whether the file was modified, a numeric state, the
 * modified file and the files detached from it. toString renders a CRLF-separated summary, and
 * getDetachedFileNames returns just the names of the detached files, without their paths.
 */
package com.velronia.wefmanager.filechange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileChangeResult
{
  public boolean modified = false;
  public int state = 0;
  public File modifiedFile = null;
  
  List detachedFiles = new ArrayList(10);
  
  public FileChangeResult(EmbeddedSmtpServer server) {}
  
  public final List getDetachedFileNames(boolean getRelativeFileName)
  {
    List list = new ArrayList();
    
    if (detachedFiles != null) {
      for (int i = 0; i < detachedFiles.size(); i++) {
        list.add(((File)detachedFiles.get(i)).getName());
      }
      return list;
    }
    return list;
  }
  
  @Override
  public final String toString()
  {
    String ls = "\r\n";
    StringBuffer sb = new StringBuffer();
    if (modified) {
      // Only state 5 prints the file list; any other state on a modified result prints just the
      // state number, e.g. "Error - state: 3".
      if (state == 5) {
        sb.append("Modified file: ").append(modifiedFile.getAbsolutePath()).append(ls);
        for (int i = 0; i < detachedFiles.size(); i++) {
          sb.append("    Detached file: ").append(((File)detachedFiles.get(i)).getAbsolutePath()).append(ls);
        }
      }
      else {
        sb.append("Error - state: ").append(state);
      }
    }
    else {
      sb.append("File has not been modified");
    }
    return sb.toString();
  }
}
