/*
 * Singleton that opens files for editing through the desktop and then watches them. track records
 * each file's size and modification time, writes a ".meta" properties file beside it and adds or
 * replaces its entry in the tracked list. startMonitoring starts a thread that calls checkFiles
 * about once a second. A changed file is handed to the UploadCallback, and the stored values and
 * ".meta" file are refreshed only when the upload succeeds. track and checkFiles are synchronized
 * on the monitor, so the list is never changed during a scan.
 */
package com.velronia.wefmanager.client;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Watches files opened for editing and uploads them when they change.
 */
public final class FileMonitor {

    private static FileMonitor instance = null;

    /**
     * Incremented once per pass by FileMonitorStarter and read only by the debug output in track.
     */
    long iterationCount = 0;
    /**
     * Holds TrackedFile entries, with at most one per equal mountPoint, relativePath and fileName,
     * because track replaces rather than adds on a match.
     */
    private List trackedFiles = new ArrayList();
    private boolean running = false;
    private UploadCallback listener;

    /**
     * Returns instance of this class.
     */
    public static FileMonitor getInstance(final UploadCallback listener) {

        if (instance == null) {
            instance = new FileMonitor();
        }

        // A null argument keeps the listener already set. Callers can fetch the instance without
        // clearing it, but checkFiles calls the listener without a null check, so one must be set
        // before any change is found.
        if (listener != null) instance.listener = listener;

        return instance;
    }

    /**
     * Constructor. 
     */
    private FileMonitor() {
    }

    /**
     * Each call starts another polling thread. Two threads would both scan, but only one at a
     * time, because checkFiles is synchronized.
     */
    public final void startMonitoring() {
        FileMonitorStarter runnable = new FileMonitorStarter(this);
        new Thread(runnable).start();
    }

    /**
     * Deletes temporary files older than one day.
     */
    public final void cleanOldFiles(final boolean deactivated) {

        File dir = getTempDir();
        // getTempDir already tries to create the folder, so this returns only if creating it
        // failed.
        if (!dir.exists()) return;

        File[] files = dir.listFiles();

        for (int i=0; i<files.length; i++) {

            // The cutoff is 86,400,000 ms (one day) before now. It applies to temporary copies and
            // their ".meta" files alike.
            if (files[i].lastModified() < (System.currentTimeMillis() - 1000 * 60 * 60 * 24)) {
                files[i].delete();
            }
        }
    }

    /**
     * Returns directory where temporary files are stored.
     */
    public static File getTempDir() {

        // The folder lives under the JVM's java.io.tmpdir and is created on first use.
        File dir = new File(System.getProperty("java.io.tmpdir") + "/FileShareTemp");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * One scan over all tracked files. It runs only from the polling thread.
     */
    final synchronized void checkFiles() {

        for (int i=0; i<trackedFiles.size(); i++) {

            TrackedFile tf = (TrackedFile) trackedFiles.get(i);

            long lmd = tf.file.lastModified();
            long size = tf.file.length();

            // A change is either a new size or a modification time more than one second past the
            // stored one. Example: stored 10,000 and now 10,800 with the same size is ignored;
            // 11,500 counts.
            if (lmd > tf.lastModified + 1000 || size != tf.size) {

                // The 4 second pause happens while holding the monitor lock, so track blocks
                // meanwhile. size and lmd were read before the pause, so a write during it shows
                // up again on the next pass.
                try { Thread.sleep(4000); } catch (InterruptedException ex) {}

                // On failure the stored values stay old, so the file is detected and retried on
                // every later pass.
                if (listener.uploadFile(tf.file, tf.mountPoint, tf.relativePath, tf.fileName)) {

                    tf.lastModified = lmd;
                    tf.size = size;

                    // Store the metadata
                    Properties props = new Properties();

                    props.put("size", "" + tf.size);
                    props.put("lmd", "" + tf.lastModified);
                    props.put("mp", tf.mountPoint);
                    props.put("path", tf.relativePath);
                    props.put("name", tf.fileName);

                    File meta = new File(tf.file.getAbsolutePath() + ".meta");

                    try {
                        FileOutputStream out = new FileOutputStream(meta);
                        props.store(out, "");
                        out.close();
                    } catch (IOException ex) {
                        LoggingFW.log(40000, tf, "Unable to save: " + meta.getAbsolutePath() + " - " + ex.getMessage());
                    }

                } else {
                    LoggingFW.log(40000, this, "Could not upload " + tf.file.getName());
                }

            }

        }

    }

    /**
     * Returns true once the file is opened and listed. The baseline size and time are taken before
     * the editor opens, so any save afterwards counts as a change.
     */
    public final synchronized boolean track(final File file, final String mountPoint, final String relativePath, final String fileName) {

        try {
            
            TrackedFile tf = new TrackedFile(this);

            tf.mountPoint = mountPoint;
            tf.relativePath = relativePath;
            tf.fileName = fileName;

            tf.size = file.length();
            tf.lastModified = file.lastModified();
            tf.file = file;

            Properties props = new Properties();
            props.put("size", "" + tf.size);
            props.put("lmd", "" + tf.lastModified);
            props.put("mp", tf.mountPoint);
            props.put("path", tf.relativePath);
            props.put("name", tf.fileName);

            File meta = new File(tf.file.getAbsolutePath() + ".meta");

            try {
                FileOutputStream out = new FileOutputStream(meta);
                props.store(out, "");
                out.close();
            } catch (IOException ex) {
                LoggingFW.log(40000, tf, "Unable to save: " + meta.getAbsolutePath() + " - " + ex.getMessage());
            }

            try {
                // If edit is unsupported or fails, open is tried. An exception from open, or from
                // getDesktop itself, goes to the outer catches and the file is not listed,
                // although its ".meta" file was already written.
                Desktop.getDesktop().edit(file);
            } catch (Exception ex) {
                // Fall back to opening the file
                Desktop.getDesktop().open(file);
            }

            // Replace an existing entry for the same file or add a new one
            TrackedFile existing = tf;
            boolean found = false;

            for (int i=0; i<trackedFiles.size(); i++) { 

                existing = (TrackedFile) trackedFiles.get(i);

                // TrackedFile equality compares the concatenated mount point, path and name, not
                // the File.
                if (existing.equals(tf)) { // Found entry for file that belongs to same mount point
                    trackedFiles.set(i, tf);    // Replace, so last modified timestamp gets updated
                    found = true;
                    break;
                }
            }

            if (!found) {
                LoggingFW.log(20000, this, "Adding " + tf.fileName + " for modification");
                trackedFiles.add(tf);
            }

            // Printing happens only for a file with this exact name, and the file is tracked like
            // any other.
            if (file.getName().equals("DEBUG_PLEASE.txt")) {
                System.out.println("Monitoring:       true");
                System.out.println("Total iterations: " + iterationCount);
                System.out.println("List size:        " + trackedFiles.size());
            }

            return true;

        } catch (UnsupportedOperationException ex) {
            LoggingFW.log(40000, this, "Unable to open " + file.getAbsolutePath() + ". " + ex.getMessage());

            // Unsupported desktop actions report reason 2 and I/O failures report 3. Other runtime
            // exceptions are not caught here.
            if (listener != null) listener.reportError(file, 2, ex.getMessage());
            return false;

        } catch (IOException ex) {
            LoggingFW.log(40000, this, "Unable to open " + file.getAbsolutePath() + ". " + ex.getMessage());

            if (listener != null) listener.reportError(file, 3, ex.getMessage());
            return false;

        }

    }

}
