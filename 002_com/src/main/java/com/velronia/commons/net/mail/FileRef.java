package com.velronia.commons.net.mail;

import java.io.File;

/**
 * Mutable holder for one File. It stays null until setFile is called.
 */
public final class FileRef {
    private File file;
    
    /**
     * @return the file
     */
    public final File getFile() {
        return file;
    }

    /**
     * @param file the file to set
     */
    public final void setFile(File file) {
        this.file = file;
    }
    
}
