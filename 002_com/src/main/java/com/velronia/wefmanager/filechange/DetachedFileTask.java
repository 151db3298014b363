/*
 * Captures an owner and the arguments for one processReceivedFile call, so that the call can be
 * handed off as a Runnable and executed later on whatever thread runs it; run does nothing else.
 */
package com.velronia.wefmanager.filechange;

import java.io.File;
import java.util.List;

final class DetachedFileTask
  implements Runnable
{
  private final String sourcePath;
  private final String targetPath;
  private final List files;
  private final File logFile;
  private EmbeddedSmtpServer owner;
  
  DetachedFileTask(EmbeddedSmtpServer owner, String sourcePath, String targetPath, List files, File logFile)
  {
    this.owner = owner;
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
    this.files = files;
    this.logFile = logFile;
  }
  
  @Override
  public final void run()
  {
    owner.processReceivedFile(sourcePath, targetPath, files, logFile);
  }
}
