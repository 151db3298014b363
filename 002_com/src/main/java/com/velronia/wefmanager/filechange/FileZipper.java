/*
 * Zips a storage directory on its own thread. The archive is first written to a temporary file and
 * then copied into the directory under the zip prefix plus the current millis. Any failure is only
 * logged.
 */
package com.velronia.wefmanager.filechange;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.util.PublicLinkManager;

import java.io.File;

/**
 * Runs on a separate thread and zips a directory in the background.
 */
final class FileZipper implements Runnable {
    private final File directory;

    FileZipper(EmbeddedSmtpServer server, File directoryToZip) {
        directory = directoryToZip;
    }

    @Override
    public void run() {
        try {
            // The target lies inside the directory being archived. It is copied there only after
            // archiving finishes, so the archive does not include itself.
            File zipFile = new File(directory.getAbsolutePath() + "/"
                    + PublicLinkManager.ZIP_FILE_PREFIX
                    + System.currentTimeMillis() + ".zip");

            File tmpFolder = TempFileManager.getInstance().createTempFile("SynCF", true, null);
            ZipArchiver.zipFile(directory.getAbsolutePath(), tmpFolder.getAbsolutePath());

            AntUtils.getInstance().copyFile(tmpFolder, zipFile);
            LoggingFW.log(20000, this, "Done creating a zipped file for " + directory);
        } catch (Exception excp) {
            LoggingFW.log(40000, EmbeddedSmtpServer.logSource, "Unable to zip files in " + directory
                    + ". Error: " + excp.getMessage());
        }
    }
}
