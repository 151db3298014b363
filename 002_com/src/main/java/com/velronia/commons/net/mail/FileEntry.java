package com.velronia.commons.net.mail;

import java.io.File;

/**
 * Pairs a name with a File. Both fields stay null until their setters are called.
 */
public final class FileEntry {
    private String name;
    private File file;

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the file
     */
    public final File getFile() {
        return file;
    }

    /**
     * @param name the name to set
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * @param file the file to set
     */
    public final void setFile(File file) {
        this.file = file;
    }

}
