/*
 * Entry for one monitored file: its mount point, relative path and name, plus the size and
 * modification time last accepted. Two entries are equal when their mount point, relative path and
 * file name, joined into one string, match. A null mount point becomes "null". Example:
 * ("a","bc","d") and ("ab","c","d") both give "abcd" and compare equal.
 */
package com.velronia.wefmanager.client;

import java.io.File;

/**
 * Element of file array being monitored.
 */
final class TrackedFile {
    
    File file;
    String mountPoint, relativePath, fileName;
    long size = 0, lastModified = 0;
    
    TrackedFile(final FileMonitor parent) {}
    
    @Override
    public final boolean equals(final Object o) {
        
        if (o instanceof TrackedFile) {
            TrackedFile tf = (TrackedFile) o;
            return (new StringBuilder(String.valueOf(mountPoint)).append(relativePath).append(fileName).toString().equals(new StringBuilder(String.valueOf(tf.mountPoint)).append(tf.relativePath).append(tf.fileName).toString()));
        }
        
        return false;
    }

}
