package com.velronia.wefmanager.client;

import java.io.File;

public interface UploadCallback {

    /**
     * Called when file is modified and needs to be uploaded.
     * 
     * @param f File being uploaded
     * @param mountPoint Mount point to use
     * @param path Relative path to upload the file to
     * @param name Name of the modified file
     * @return true if uploading is successful
     */
    public boolean uploadFile(final File f, final String mountPoint, final String path, final String name);
    
    /**
     * FileMonitor.track passes 2 when the desktop action is unsupported and 3 on an IOException.
     */
    public void reportError(final File f, final int reason, final String name);
    
}
