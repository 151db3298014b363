package com.velronia.commons.util.file;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Default implementation of FileMover that moves the file using java.io.File.
 */
public final class BasicFileMover implements FileMover {

    /**
     * Copies the source file to target file.
     * @param source the file from which data streams.
     * @param target the file to which data streams.
     * @return true is successfully copied, otherwise false.
     */
    private boolean copyFile(File source, File target) {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(target);

            byte[] bytes = new byte[4096];
            int n;
            // FileInputStream.read with a non-empty buffer returns -1 only at end of file, so the
            // loop copies the whole file.
            while ((n = inStream.read(bytes)) > 0) {
                outStream.write(bytes, 0, n);
            }
        } catch (IOException e1) {
            e1.getMessage();
            LoggingFW.log(40000, this, "Unable to copy " + source + " to "
                    + target + ". Error: " + e1.getMessage());

            return false;
        } finally {
            // Both streams are closed even after a failure. Close errors are swallowed, so they
            // never change the result already decided.
            if (inStream != null) try {inStream.close();} catch (IOException e2) {};
            if (outStream != null) try {outStream.close();} catch (IOException e2) {};
        }
        return true;
    }

    /**
     * Always returns false.
     */
    @Override
    public final boolean createSymlink(File link, File target) {
        return false;
    }

    /**
     * Always returns true.
     */
    @Override
    public final boolean isExecutable(File file) {
        return true;
    }

    /**
     * Always returns false.
     */
    @Override
    public final boolean saveOwner(File file) {
        return false;
    }

    /**
     * Move the source file to target file using the moveFile method.
     * @see #moveFile(File, File, boolean)
     * @param source the file to be moved.
     * @param target the file to receive the data streams.
     * @return true if successfully moved else false.
     */
    @Override
    public final boolean move(File source, File target) {
        // The checkfileSize flag has no effect. The size check runs only after a first-try rename;
        // the retry and copy paths skip it.
        return moveFile(source, target, true);
    }

    /**
     * Move the source file to target file. If move fails, again try after 1 second. If the retry also fails, copy the source
     * file to target file and delete the source.
     *
     * @param source the file to be moved.
     * @param target the file to receive the data streams.
     * @param checkfileSize not used
     * @return true if successfully moved else false.
     */
    private boolean moveFile(File source, File target, boolean checkfileSize) {

        // If source=target, there is nothing to move
        if (source.equals(target)) return true;

        // Keep track of the original file size
        long originalFileSize = source.length();

        // Try to rename the file
        boolean renamed = source.renameTo(target);
        // A rename that reports success but leaves the target with a different length counts as a
        // failure, even though the source is already gone.
        if (renamed) {
            // The renamed file must have the same size as the original
            if (target.length() != originalFileSize) {
                LoggingFW.log(40000, this, "The size of the renamed file does not match original. Original size: " + CommonUtils
                        .formatSize(originalFileSize) + ". Renamed size: " + CommonUtils.formatSize(target.length()));
                return false;
            }
            return true;
        }

        // The renaming failed. Wait a second and try again
        try {Thread.sleep(1000);} catch(InterruptedException e) {}
        // The second rename runs after a one-second pause. An interrupt during the pause is
        // swallowed and the retry still happens.
        renamed = source.renameTo(target);
        if (renamed) return true;

        // Fall back to copying the file and deleting the source
        if (copyFile(source, target)) { source.delete(); return true; }

        // Reached only when both renames and the copy failed. The source is still in place.
        return false;
    }

    /**
     * Always returns false.
     */
    @Override
    public final boolean restoreOwner(File file) {
        return false;
    }
}
