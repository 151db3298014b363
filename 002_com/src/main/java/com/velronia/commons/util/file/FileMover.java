package com.velronia.commons.util.file;

import java.io.File;
import java.io.IOException;

/**
 * Contract for moving a file and carrying its owner across the move. Failures are reported by
 * returning false, except that the owner methods may throw IOException.
 */
public interface FileMover {

    /* Create a symbolic link at the path 'link' pointing to 'target' */
	/**
	 * Creates a symbolic link pointing to target.
	 *
	 * @param link the link to be created.
	 * @param target target of the link to be created.
	 * @return true is created successfully, otherwise false.
	 */
	public boolean createSymlink(File link, File target);

	/**
	 * Tests whether a file is executable.
	 *
	 * @param file the file to test
	 * @return true if the file exists and is executable, false if not
	 */
	public boolean isExecutable(File file);

	/**
	 * Saves file/folder owner so that later it can be set on the restored file.
	 *
	 * @param file the file whose owner is saved.
	 * @throws IOException if the owner cannot be read.
	 */
	public boolean saveOwner(File file) throws IOException;
	/**
	 * Moves the specified source file to the target location.
	 *
	 * @param source the file to be moved.
	 * @param target the file to receive the data from the source.
	 * @return true if successfully moved else false.
	 */
	public boolean move(File source, File target);

	/**
	 * Sets the previously saved owner on the file if it is the file whose owner was saved.
	 */
	public boolean restoreOwner(File file) throws IOException;

}
