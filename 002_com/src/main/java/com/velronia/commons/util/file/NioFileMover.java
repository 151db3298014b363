package com.velronia.commons.util.file;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;

/**
 * Holds one saved owner at a time. Each saveOwner call replaces the previous owner and file.
 * lastError keeps the message of the latest failure and is never cleared on success.
 */
public final class NioFileMover implements FileMover {

    private UserPrincipal owner = null;
    private File ownedFile = null;
    private String lastError;

    private boolean copyFile(File source, File target) {
        try {
            if (source.exists() == false) {
                lastError = source + " not found. Cannot copy";
                return false;
            }
            // Create target folder if it doesn't exist
            if (target.getParentFile() != null && target.getParentFile().exists() == false) {
                if (target.getParentFile().mkdirs() == false) {
                    lastError =
                            "Unable to create folder " + target.getParentFile() + ". Cannot copy " + source + " to "
                                    + target;
                    return false;
                }
            }

            // REPLACE_EXISTING overwrites an existing target file. COPY_ATTRIBUTES carries over
            // timestamps and, where the file system supports it, other attributes.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES,
                    StandardCopyOption.REPLACE_EXISTING);

            return true;
        } catch (FileAlreadyExistsException e) {
            lastError = "Target file " + target + " already exists. " + e.getMessage();
            return false;
        } catch (DirectoryNotEmptyException e) {
            lastError = "Target directory " + target + " is not empty. " + e.getMessage();
            return false;
        } catch (IOException e) {
            lastError = e.getMessage();
            if (e.getCause() != null) {
                lastError += ". Caused by: " + e.getCause().getMessage();
            }
            return false;
        }
    }

    /**
     * Creates a symbolic link pointing to target.
     *
     * @param link   the link to be created.
     * @param target target of the link to be created.
     * @return true is created successfully, otherwise false.
     */
    @Override
    public final boolean createSymlink(File link, File target) {
        try {
            Path path = java.nio.file.Files.createSymbolicLink(link.toPath(), target.toPath());
            // exists() follows the link, so a link to a missing target returns false even though
            // the link was created.
            return path.toFile().exists();
        } catch (IOException e) {
            lastError = e.getMessage();
            return false;
        }
    }

    /**
     * Tests whether a file is executable.
     *
     * @param file the file to test
     * @return true if the file exists and is executable, false if not
     */
    @Override
    public final boolean isExecutable(File file) {
        Path path = file.toPath();
        return Files.isExecutable(path);
    }

    /**
     * Saves file/folder owner so that later it can be set on the restored file.
     *
     * @param file the file whose owner is saved.
     * @throws IOException if the owner cannot be read.
     */
    @Override
    public final boolean saveOwner(File file) throws IOException {
        // NOFOLLOW_LINKS: for a symbolic link, the owner of the link itself is saved, not the
        // owner of its target.
        owner = java.nio.file.Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS);
        this.ownedFile = file;
        return true;
    }

    /**
     * Moves the specified source file to the target location. Does copy upon failure.
     *
     * @param source the file to be moved.
     * @param target the file to receive the data from the source.
     * @return true if successfully moved else false.
     */
    @Override
    public final boolean move(File source, File target) {
        return moveFile(source, target, true);
    }

    /**
     * Moves the specified source file to the target location. Does copy upon failure.
     *
     * @param source        the file to be moved.
     * @param target        the file to receive the data from the source.
     * @param checkFileSize not used.
     * @return true if successfully moved else false.
     */
    private boolean moveFile(File source, File target, boolean checkFileSize) {
        try {
            // Keep track of the original file size
            long originalFileSize = source.length();
            // Without options, Files.move throws FileAlreadyExistsException when the target
            // exists. That case returns false without trying the copy.
            Path path = java.nio.file.Files.move(source.toPath(), target.toPath());
            File newSourceFile = path.toFile();

            // The returned path is the target, so this confirms the target exists and has the
            // source's original length.
            if (newSourceFile.exists()) {
                if (target.length() != originalFileSize) {
                    LoggingFW.log(40000, this,
                            "The size of the renamed file does not match original. Original size: " +
                                    CommonUtils.formatSize(originalFileSize) + ". Renamed size: " +
                                    CommonUtils.formatSize(newSourceFile.length()));
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } catch (FileAlreadyExistsException ex) {
            return false;
        } catch (UnsupportedOperationException e) {
            return false;
        } catch (IOException e) {
            // Fall back to copying the file
            if (copyFile(source, target)) {
                if (source.delete()) {
                    return true;
                }
                lastError = "Copied " + source + " to " + target + " but unable to delete " + source;
            }

            LoggingFW.log(40000, this,
                    "Unable to rename " + source + " to " + target + ". Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the previously saved owner on the file if it is the file whose owner was saved.
     */
    @Override
    public final boolean restoreOwner(File file) throws IOException {
        // Precondition: saveOwner must have been called first. Until then ownedFile is null and
        // this call throws NullPointerException.
        if (ownedFile.equals(file) && owner != null) {
            java.nio.file.Files.setOwner(file.toPath(), owner);
            return true;
        }
        return false;
    }
}
