package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Entries go to outputPath + ".tmp". finish must be called to close it and move it to outputPath.
 */
public final class ZipArchiver {
    //path of the file that is created after archiving
    private String outputPath;

    //this is the file we first write to and that is later copied to the output path
    private String tempPath;
    private ZipOutputStream zipStream;

    /**
     * Compression method used for every entry.  It is set to
     * <code>ZipOutputStream.DEFLATED</code> by the constructor.
     */
    private int compressionMethod;

    /**
     * If true, files are stored with their path relative to <code>basePath</code>
     * instead of their absolute location.
     */
    private boolean useRelativePaths = true;

    /**
     * The path within which the files to be zipped are located. If the files are located on E:\stuff\size then
     * this property must be set to E:\stuff
     */
    private String basePath;

    /**
     * Indicates if the input files must be deleted after the have been compressed.
     * By default this is set to false.
     */
    private boolean deleteAfterAdd = false;

    /**
     * Files are added to this list after being archived while deleteAfterAdd is set.
     * The <code>finish</code> method blindly deletes all files within this list
     */
    private List filesToDelete = new ArrayList();

    /**
     * Creates the directories of an entry name under dest by plain concatenation, so dest needs a
     * trailing separator. Example: "a/b/c.txt" with "/out/" creates "/out/a/b/". A mkdirs failure
     * is ignored.
     */
    private static void createParentDirs(String path, String dest) {
	if (path == null)
	    return;

	//first replace any instance of back slashes by forward slash
	path = CommonUtils.replace(path, "\\", "/", true);

	StringTokenizer st = new StringTokenizer(path, "/");
	int numberOfTokens = st.countTokens();

	//if this only has one token, then it is a file
	//if the path ends with / then all tokens are directories,
	//otherwise all tokens except one are directories
	if (!path.endsWith("/")) {
	    //decrement count because not all will be a directory
	    numberOfTokens--;
	}
	StringBuffer parentDirs = new StringBuffer();
	for (int i = 0; i < numberOfTokens; i++) {
	    parentDirs.append(st.nextToken() + "/");
	}

	File file = new File(dest + parentDirs.toString());
	file.mkdirs();
    }

    /**
     * Unzip all contents of the specified ZIP archive into the passed destination.
     * No verification is performed on this archive before the extraction process
     * is begun
     *
     * @param archivePath The zip file to read from
     * @param destination The destination folder where is files should be extracted to
     *
     * @return The number of files that were successfully extracted
     *
     * @throws VelroniaException If the specified archive could not be opened.
     */
    public static int extractAll(String archivePath, String destination)
    throws VelroniaException
    {
	// A null match extracts every entry.
	return extractMatching(archivePath, destination, null, null);
    }

    /**
     * This method extracts only those files that match the passed file name. If the value of
     * match is null, then all contents of the zip file are extracted
     *
     * This allows you to extract one or more particular files from the zip archive. This can
     * be useful when large number of files within the archive are not supposed to be extracted.
     *
     * @param archivePath The fully qualified path of the zip file
     * @param destination The destination folder to extract to
     * @param match This is the string that must be matched (can be null)
     * @param pathsOfExtractedFiles  If this is passed, then the fully qualified
     * path of all the files, once they have been extracted, are appended to this list
     *
     * @return The number of files that were extracted
     */
    public static int extractMatching(String archivePath,
	    String destination,
	    String match,
	    List pathsOfExtractedFiles)
    throws VelroniaException
    {
	InputStream is = null;
	ZipInputStream zis = null;
	ZipEntry entry = null;

	File file = null;
	String fileName = null;
	int totalExtracted = 0;
	boolean finished = false;

	try {
	    is = new FileInputStream(archivePath);
	    zis = new ZipInputStream(is);

	    RESTART:
		while (!finished) {
		    if ((entry = zis.getNextEntry()) != null) {
			//an entry without a name aborts the extraction
			if ((fileName = entry.getName()) == null) {
			    // Files already written stay on disk even though the count is reset to 0.
			    totalExtracted = 0;
			    break;
			}

			if (match != null) {
			    //If the match is specified and the
			    // name of this entry does not match it, then ignore this entry
			    file = new File(fileName);
			    // Only the last name component is compared, ignoring case. "docs/Readme.TXT"
			    // matches "readme.txt".
			    if (!file.getName().equalsIgnoreCase(match)) {
				//skip rest of the step and get the next entry in
				continue RESTART;
			    }
			}

			//skip entries that would be written outside of the destination
			if (("/" + fileName.replace('\\', '/') + "/").indexOf("/../") >= 0) {
			    // The slashes added around the name make "../x", "a/.." and "a/../b" all contain
			    // "/../". Backslashes are turned into forward slashes first.
			    continue RESTART;
			}

			//Now create any missing directories
			createParentDirs(fileName, destination);

			// Directory entries only create folders and are not counted.
			if (fileName.endsWith("/")) {
			    //skip writing files for a directory
			} else {
			    //else write files normally to the file system
			    String absFilePath = destination + fileName;
			    // destination + fileName needs destination to end with a separator. An existing
			    // file at that path is overwritten.
			    OutputStream fos = new FileOutputStream(absFilePath);
			    BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);

			    // an output buffer to write to once it is filled
			    byte[] data = new byte[2048];

			    // number of bytes read from the zip input stream
			    int readOutput = 0;
			    // read returns -1 at the end of the current entry, not of the archive.
			    while ((readOutput = zis.read(data, 0, data.length)) != -1)
				dest.write(data, 0, readOutput);
			    dest.flush();
			    dest.close();

			    if (pathsOfExtractedFiles != null) {
				pathsOfExtractedFiles.add(absFilePath);
			    }

			    totalExtracted++;
			}
		    } else {
			finished = true;
		    }
		}

	} catch (IOException ioe) {
	    // Files extracted before the error remain on disk.
	    throw new VelroniaException(ioe.getMessage(), ioe);
	} finally {
	    // Closing the zip stream also closes the file stream beneath it.
	    try { if (zis != null) zis.close(); } catch (IOException eee) {}
	}
	return totalExtracted;
    }

    /**
     * Zip the contents of a directory to the destination. The structure of the
     * source directory is preserved within the zip file
     *
     * @param source The directory to zip
     * @param destination The fully qualified pieth to a zip file to write
     */
    public static void zipFile(String source, String destination)
    throws InvalidInputException, VelroniaException
    {
	// Entries are named relative to source, and the original files are kept. NonDotFilter rejects
	// only "." and "..".
	ZipArchiver bo = null;
	bo = new ZipArchiver(destination, true);
	bo.deleteAfterAdd = false;
	bo.useRelativePaths = true;
	bo.setBasePath(source);
	bo.addDirectory(source, new NonDotFilter(), null);
	bo.finish();
    }

    /**
     * Creates an archive that is written to a temporary file until
     * <code>finish</code> is called.
     */
    public ZipArchiver(String zipFile, boolean compress)
    throws VelroniaException
    {
	this.outputPath = zipFile;
	this.tempPath = outputPath + ".tmp";
	this.compressionMethod = ZipOutputStream.DEFLATED;

	try {

	    //the constructor taking a charset is only available from Java 7 on
	    String runtimeVersion = System.getProperty("java.specification.version");
	    // Java 9 and later report "9", "11" and so on, so they take the UTF-8 branch.
	    if (runtimeVersion.equals("1.6") ||
		    runtimeVersion.equals("1.5") ||
		    runtimeVersion.equals("1.4") ||
		    runtimeVersion.equals("1.3")
		    ) {
		this.zipStream = new ZipOutputStream(new FileOutputStream(tempPath));
	    } else {
		this.zipStream = new ZipOutputStream(new FileOutputStream(tempPath), Charset.forName("UTF-8"));
	    }



	    // set the specified compression level
	    this.zipStream.setLevel(Deflater.BEST_COMPRESSION);
	} catch (FileNotFoundException fnf) {
	    throw new VelroniaException(fnf.getMessage(), fnf);
	}
    }

    /**
     * Adds a single file to the zip archive. The passed path represents the actual
     * file
     *
     * @param inputFilePath The path of the file to compress
     *
     * @return True if the file was successfully added to the archive
     */
    public final boolean addFile(String inputFilePath)
    throws IOException
    {
	File file = new File(inputFilePath);
	LoggingFW.log(10000, "Zipper",
		"Adding " + file.getPath());
	ZipEntry entry = null;

	//preserve the folder setting
	if (useRelativePaths) {
	    // The base path is cut off by length. Example: base "C:\data\" and file
	    // "C:\data\sub\a.txt" give entry "sub/a.txt".
	    String relativePath = file.getPath();
	    if (basePath != null && basePath.length() > 0)
		relativePath = relativePath.substring(basePath.length());
	    //replace all back slashes with forward slash
	    //zip file always requires forward slashes
	    relativePath = relativePath.replace('\\', '/');
	    entry = new ZipEntry(relativePath);
	} else {
	    entry = new ZipEntry(file.getName());
	}

	// A missing file writes no entry and returns false.
	if (file.exists()) {
	    entry.setMethod(this.compressionMethod);
	    // putNextEntry, copy and closeEntry must run in this order for each entry. Entries cannot
	    // overlap.
	    this.zipStream.putNextEntry(entry);
	    copyFileTo(file, zipStream);
	    this.zipStream.flush();
	    // closeEntry() writes the entry in the zip file
	    this.zipStream.closeEntry();
	    // Deletion waits for finish, so originals survive until the new archive is in place.
	    if (this.deleteAfterAdd)
		filesToDelete.add(file);
	    return true;
	} else {
	    LoggingFW.log(30000, this,
		    "Input file " + inputFilePath + " not found");
	    return false;
	}
    }

    /**
     * Recursively adds all files within a particular directory to the output zip file.
     *
     * @param toBeCompressed The directory to search for files
     * @param filter If null is passed, then the <code>AcceptAllFilter</code>
     * will be used
     * @param addedFiles A list to write back all added filed to. Each entry within
     * this list will be of type File
     *
     * @return The total number of files that were added
     * @throws InvalidInputException
     */
    public final int addDirectory(String toBeCompressed,
	    FilenameFilter filter,
	    List addedFiles)
    throws InvalidInputException
    {
	// The same filter is passed into every subdirectory.
	if (filter == null)
	    filter = new AcceptAllFilter(this);

	// now chek to see whether the source of the files is a directory directory
	File sourceDirectory = new File(toBeCompressed);
	if (!sourceDirectory.exists()) {
	    throw new InvalidInputException(
		    "Directory " + toBeCompressed + " is invalid");
	}
	if (!sourceDirectory.isDirectory()) {
	    throw new InvalidInputException(
		    toBeCompressed + " must be a directory, not a file");
	}

	//perform the compression now
	int compressed = 0;
	File files[] = sourceDirectory.listFiles(filter);
	for (int i = 0; i < files.length; i++) {
	    try {
		if (files[i].isDirectory()) {
		    //add files of directory
		    compressed += this.addDirectory(files[i].getPath(), filter, addedFiles);
		} else {
		    // An I/O error on one file is logged, and the other files are still added.
		    if (this.addFile(sourceDirectory.getPath() + CommonUtils.FILE_SEPARATOR + files[i].getName())) {
			compressed++;
			//if a place holder for all added files is available
			if (addedFiles != null) {
			    addedFiles.add(files[i]);
			}
		    }
		}
	    } catch (IOException ioe) {
		LoggingFW.log(30000, this,
			"Could not add " + files[i] + ". "
			+ ioe.getMessage());
	    }
	}
	return compressed;
    }

    /**
     * This method must be called after all zip archive entries are added. This causes
     * the archive to flush and close its output stream and write all the entries
     * to the file.
     */
    public final void finish()
    throws VelroniaException
    {
	// Closing writes the central directory. Entries cannot be added after this.
	try {
	    this.zipStream.finish();
	    this.zipStream.close();
	} catch (IOException ioe) {
	    throw new VelroniaException(ioe.getMessage(), ioe);
	}

	//everything succeeded till this point
	//now delete the output file and copy the newly created one to that name

	File file = null;
	File newTmp = null;

	// The old file is removed first because File.renameTo can fail when the target exists. If the
	// rename then fails, the new archive stays at tempPath.
	if ((file = new File(this.outputPath)).exists()) {
	    //now delete the old file and write to it the new one
	    if (!file.delete()) {
		throw new VelroniaException("Could not overwrite " + this.outputPath);
	    }
	}

	if (!(newTmp = new File(tempPath)).renameTo(file)) {
	    throw new VelroniaException("Could not overwrite " + this.outputPath +
		    ". Failed to write tmp file to original");
	}

	//delete the input files collected while deleteAfterAdd was set
	for (int i = 0; i < this.filesToDelete.size(); i++) {
	    // Runs only after the rename succeeds. A failed delete is logged, not thrown.
	    File fileToDelete = (File) this.filesToDelete.get(i);
	    if (!fileToDelete.delete()) {
		LoggingFW.log(30000, this, "Unable to delete "
			+ fileToDelete.getAbsolutePath() + " after archiving it");
	    }
	}
    }

    /**
     * Relative paths are always used; the passed value is ignored.
     */
    public final void setUseRelativePaths(boolean useRelativePaths) {
	this.useRelativePaths = true;
    }

    /**
     * The path within which the files to be zipped are located. If the files are located on E:\stuff\size then
     * this property must be set to E:\stuff. A trailing separator is added if missing.
     */
    public final void setBasePath(String basePath) {
	// Example: "C:\data" becomes "C:\data" plus FILE_SEPARATOR. An empty path stays empty, and
	// addFile then strips nothing.
	if (basePath.length() > 0 && !basePath.endsWith("/") && !basePath.endsWith("\\")) {
	    basePath += CommonUtils.FILE_SEPARATOR;
	}
	this.basePath = basePath;
    }

    /**
     * Copies the passed source to the given output stream.  This method does NOT
     * close the given output stream after writing.
     *
     * @param source The original file to copy
     * @param output The location to copy the file to (does not get closed)
     *
     * @throws IOException If unable to read or write to any of the given
     * file specifiers
     */
    private static void copyFileTo(File source, OutputStream output)
    throws IOException
    {
	byte bufferBytes[] = new byte[1024];
	int bytesread = 0;

	//make sure to buffer all objects from here on in
	InputStream in = new BufferedInputStream(new FileInputStream(source));

	try {
	    // The input is closed even when a write fails. The output stays open for the next entry.
	    while ((bytesread = in.read(bufferBytes, 0, bufferBytes.length)) > 0) {
		output.write(bufferBytes, 0, bytesread);
	    }
	} finally {
	    in.close();
	}
    }
}
