/*
 * Server-side file operations for the file manager, left abstract so the application supplies
 * mounting points, disk roots, rights, icons, notes, public links and download hooks. Each public
 * operation first turns a mounting point and relative path into a folder with resolveFolder,
 * checks rights with checkForAccess, and then resolves each named entry with childOf, which
 * refuses names that climb or lead outside. State shared between calls lives in the HTTP session:
 * the current folder written by getFiles, and the Clipboard written by cutOrCopy, which paste
 * needs first. Errors come back as strings or paste states rather than exceptions, except from
 * getFiles.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * File operations on the folders (mounting points) a user may use. The application tells which
 * folders those are, where they are on disk and what the user may do in them; this class does
 * the work on disk and keeps every path inside its mounting point.
 */
public abstract class DefaultFileManagerServer {

	/** Session attribute holding the files that were cut or copied */
	private static final String CLIPBOARD = "AFEClipboard";

	/** Files cut or copied, waiting to be pasted */
	private static final class Clipboard implements Serializable {
		/**
		 * True for copy and false for cut; after a cut, paste removes the originals and clears the
		 * clipboard.
		 */
		boolean copy;
		/**
		 * Source folder as named at cut or copy time; paste resolves it again, so rights are
		 * checked once more when pasting.
		 */
		String mountingPoint, relativePath;
		/**
		 * The caller's array reference is stored as given; the names are checked to exist at cut
		 * or copy time and resolved again by childOf at paste time.
		 */
		String[] fileNames;
	}

	/**
	 * checkForAccess treats a null result as no mounting points, and so as no access.
	 */
	public abstract MountingPoint[] getMountingPoints(HttpServletRequest request);

	/**
	 * Root on disk for a mounting point; resolveFolder requires it to be an existing directory and
	 * keeps every folder inside it.
	 */
	public abstract File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint);

	/**
	 * When false, resolveFolder accepts only the root itself, getFiles hides sub-folders and
	 * newFolder refuses to create any.
	 */
	public abstract boolean includeSubFolders(HttpServletRequest request, String mountingPoint);

	/**
	 * getFiles stores the result in each FileHolder.
	 */
	public abstract String getImagePath(File selectedFile);

	public abstract FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String relativePath, String fileName, boolean forEmail);

	public abstract String setFileNote(HttpServletRequest request, String mountingPoint, String relativePath, String fileName, String note);

	public abstract String generatePublicLink(HttpServletRequest request, String mountingPoint, String relativePath,
			String[] fileNames, boolean forUpload, int expIndex, boolean includeFolders, String fullNameForUser, String recipientEmailAddresses,
			String ccEmailAddresses, String subject, String message, String expiryTime, boolean doPreview);

	public abstract ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response);

	/** Folder that holds the zip files made for downloads */
	protected abstract File getTempFilePathForZippedFiles();

	/** Called when several files are zipped for one download */
	protected abstract void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNamesWithoutPath);

	/** Throws AFEException when the request has no logged in user */
	protected abstract void validateSession(HttpServletRequest request);

	/**
	 * True if the mounting point is one of the user's and gives the asked right (read, or write
	 * when readAccess is false). A folder listed twice must give it both times.
	 */
	public boolean checkForAccess(HttpServletRequest request, String mountingPoint, boolean readAccess) {
		MountingPoint[] mountingPoints = getMountingPoints(request);
		boolean found = false;
		for (int i = 0; mountingPoints != null && i < mountingPoints.length; i++) {
			// The requested id matches an entry with or without a trailing "$": for example, the
			// request "docs" matches the entries "docs" and "docs$".
			if (mountingPoints[i].getPath().equals(mountingPoint) || mountingPoints[i].getPath().equals(mountingPoint + "$")) {
				if (!(readAccess ? mountingPoints[i].isReadAllowed() : mountingPoints[i].isWriteAllowed())) {
					return false;
				}
				found = true;
			}
		}
		// False when nothing matched, which includes a null or empty list.
		return found;
	}

	/**
	 * Joins the root and relativePath with no check at all, and a null path gives the root itself;
	 * in this class only resolveFolder calls it, and it then validates the result.
	 */
	public File getFilePath(HttpServletRequest request, String mountingPoint, String relativePath) {
		return new File(getAbsolutePathFromMountingPoint(request, mountingPoint), relativePath == null ? "" : relativePath);
	}

	/**
	 * False when the name climbs out of its folder ("..")
	 */
	public boolean isFileNameKosher(HttpServletRequest request, String relativeFileName) {
		// Backslashes become slashes and the name is wrapped in slashes, so ".." is caught at the
		// start, middle or end: "a/../b" and "..\x" fail, while "a..b" passes. A null name passes
		// and stands for the folder itself.
		return relativeFileName == null || ("/" + relativeFileName.replace('\\', '/') + "/").indexOf("/../") < 0;
	}

	/**
	 * Lists a folder. Sub-folders are listed only where the user may browse them; the filter keeps
	 * the names that contain it (or match it when it holds * or ?). The folder becomes the
	 * session's current folder, the one uploads go to.
	 */
	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String relativePath, String filter) throws AFEException {
		// Unlike the other operations, getFiles throws instead of returning an error text.
		File folder = resolveFolder(request, mountingPoint, relativePath);
		if (folder == null) {
			throw new AFEException("Folder not found or not allowed: " + relativePath, false);
		}
		// The current folder is stored before the read check, so it changes even when the listing
		// then comes back empty.
		request.getSession().setAttribute("CurrentMountingPoint", mountingPoint);
		request.getSession().setAttribute("CurrentPathValue", folder.getAbsolutePath());
		// Without read rights the result is an empty list, not an error.
		if (!checkForAccess(request, mountingPoint, true)) {
			return new FileHolder[0];
		}

		boolean subFolders = includeSubFolders(request, mountingPoint);
		String pattern = null;
		if (filter != null && filter.trim().length() > 0) {
			pattern = filter.trim().toLowerCase();
			// Wildcard filters become a full-match regex with the literal runs quoted, so "*.txt"
			// becomes .*\Q.txt\E and keeps only names ending in .txt. A plain filter "rep" becomes
			// .*\Qrep\E.* and matches anywhere in the name. Both the filter and the names are
			// lowercased, so matching ignores case.
			pattern = (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0)
					? pattern.replaceAll("[^*?]+", "\\\\Q$0\\\\E").replace("*", ".*").replace("?", ".")
					: ".*\\Q" + pattern + "\\E.*";
		}
		File[] files = folder.listFiles();
		// listFiles returns null on an I/O error; that case is listed as an empty folder.
		if (files == null) {
			files = new File[0];
		}
		// Folders come first, then names in case-insensitive order: for example, folder "b", then
		// "A.txt", then "c.txt".
		Arrays.sort(files, new Comparator() {
			public int compare(Object x, Object y) {
				File a = (File) x, b = (File) y;
				return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
			}
		});
		List holders = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			// Sub-folders are dropped when includeSubFolders is false, and the filter applies to
			// folders as well as files.
			if ((files[i].isDirectory() && !subFolders) || (pattern != null && !files[i].getName().toLowerCase().matches(pattern))) {
				continue;
			}
			holders.add(new FileHolder(files[i].getName(), relativePath == null ? "" : relativePath, getImagePath(files[i]),
					files[i].lastModified(), files[i].isDirectory() ? 0 : files[i].length(), files[i].isDirectory()));
		}
		return (FileHolder[]) holders.toArray(new FileHolder[holders.size()]);
	}

	/**
	 * Zips the named files of a folder into zipFileName in that folder. A name that starts with
	 * SynaManTmpZipFileSuffix_ makes a zip for downloading several files at once: it goes to the
	 * temp folder, named after the session, and needs read access only.
	 *
	 * @return null on success, otherwise the error
	 */
	public String zipFiles(HttpServletRequest request, String mountingPoint, String relativePath,
			String zipFileName, String[] fileNames) throws AFEException {
		// A download zip needs only read access, since forDownload is passed as readAccess; any
		// other zip needs write access.
		boolean forDownload = zipFileName != null && zipFileName.startsWith("SynaManTmpZipFileSuffix_");
		File folder = resolveFolder(request, mountingPoint, relativePath);
		if (folder == null || !checkForAccess(request, mountingPoint, forDownload)) {
			return "You are not allowed to zip files in this folder";
		}
		if (fileNames == null || fileNames.length == 0) {
			return "Select at least one file to zip";
		}
		// The zip name must contain no slash. A download zip goes to the temp folder with the
		// session id in front: session "ABC" and name "SynaManTmpZipFileSuffix_x.zip" give
		// "ABC_SynaManTmpZipFileSuffix_x.zip", so different sessions get different files. Any
		// other zip must resolve strictly inside the folder.
		File target = !isPlainName(zipFileName) ? null : forDownload
				? new File(getTempFilePathForZippedFiles(), request.getSession().getId() + "_" + zipFileName)
				: childOf(request, folder, zipFileName);
		if (target == null) {
			return "Invalid zip file name: " + zipFileName;
		}
		// Every name is checked before anything is written, so one bad name stops the call before
		// a zip is started.
		File[] files = new File[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			files[i] = childOf(request, folder, fileNames[i]);
			if (files[i] == null || !files[i].exists()) {
				return "File not found: " + fileNames[i];
			}
		}
		try {
			ZipArchiver zip = new ZipArchiver(target.getPath(), true);
			zip.setBasePath(folder.getPath());
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Folder contents are passed through a ZipEntryFilenameFilter built with this
					// server.
					zip.addDirectory(files[i].getPath(), new ZipEntryFilenameFilter(this), null);
				} else {
					zip.addFile(files[i].getPath());
				}
			}
			zip.finish();
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to zip files in " + folder + ": " + e.getMessage());
			// On failure the target path with ".tmp" appended is deleted before the error text is
			// returned.
			new File(target.getPath() + ".tmp").delete();
			return "Unable to create " + zipFileName + ". " + e.getMessage();
		}
		// The download hook runs only after the zip has finished without error.
		if (forDownload) {
			handleMultipleFilesDownload(request, mountingPoint, relativePath, fileNames);
		}
		return null;
	}

	/**
	 * Extracts a zip file into its folder.
	 *
	 * @return what was done, or a text starting with "ERROR: "
	 */
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String relativePath,
			String fileName) throws AFEException {
		File folder = resolveFolder(request, mountingPoint, relativePath);
		// Extracting needs write access to the folder.
		if (folder == null || !checkForAccess(request, mountingPoint, false)) {
			return "ERROR: You are not allowed to extract files in this folder";
		}
		// The zip must resolve strictly inside the folder and be a regular file.
		File zip = childOf(request, folder, fileName);
		if (zip == null || !zip.isFile()) {
			return "ERROR: File not found: " + fileName;
		}
		try {
			int count = ZipArchiver.extractAll(zip.getPath(), folder.getPath() + File.separator);
			// For example, 3 entries extracted from a.zip give "3 file(s) extracted from a.zip".
			return count + " file(s) extracted from " + fileName;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to extract " + zip + ": " + e.getMessage());
			return "ERROR: Unable to extract " + fileName + ". " + e.getMessage();
		}
	}

	/**
	 * @return null when every file was deleted, otherwise the names that were not
	 */
	public String deleteFile(HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames) {
		File folder = resolveFolder(request, mountingPoint, relativePath);
		if (folder == null || !checkForAccess(request, mountingPoint, false)) {
			return "You are not allowed to delete files in this folder";
		}
		// Failures are collected instead of stopping, so the remaining files are still deleted;
		// two failures give "Unable to delete a.txt, b.txt".
		StringBuffer failed = new StringBuffer();
		// A null list deletes nothing and returns null.
		for (int i = 0; fileNames != null && i < fileNames.length; i++) {
			File f = childOf(request, folder, fileNames[i]);
			if (f == null || !f.exists() || !deleteAll(f)) {
				failed.append(failed.length() == 0 ? "Unable to delete " : ", ").append(fileNames[i]);
			}
		}
		return failed.length() == 0 ? null : failed.toString();
	}

	/**
	 * @return null on success, otherwise the error
	 */
	public String rename(HttpServletRequest request, String mountingPoint, String relativePath, String oldName, String newName) {
		File folder = resolveFolder(request, mountingPoint, relativePath);
		if (folder == null || !checkForAccess(request, mountingPoint, false)) {
			return "You are not allowed to rename files in this folder";
		}
		File from = childOf(request, folder, oldName);
		// newName may contain no slash, so a rename cannot move an entry into another folder.
		File to = isPlainName(newName) ? childOf(request, folder, newName) : null;
		if (from == null || !from.exists()) {
			return "File not found: " + oldName;
		}
		if (to == null) {
			return "Invalid name: " + newName;
		}
		// An existing entry under the new name is never replaced.
		if (to.exists()) {
			return newName + " already exists";
		}
		return from.renameTo(to) ? null : "Unable to rename " + oldName;
	}

	/**
	 * @return null on success, otherwise the error
	 */
	public String newFolder(HttpServletRequest request, String mountingPoint, String relativePath, String folderName) {
		File folder = resolveFolder(request, mountingPoint, relativePath);
		// Also refused when the mounting point excludes sub-folders, because resolveFolder would
		// then never let the new folder be browsed.
		if (folder == null || !checkForAccess(request, mountingPoint, false) || !includeSubFolders(request, mountingPoint)) {
			return "You are not allowed to create folders here";
		}
		File f = isPlainName(folderName) ? childOf(request, folder, folderName) : null;
		if (f == null) {
			return "Invalid folder name: " + folderName;
		}
		if (f.exists()) {
			return folderName + " already exists";
		}
		return f.mkdir() ? null : "Unable to create " + folderName;
	}

	/**
	 * Keeps the files in the session until they are pasted. Copying needs read access, cutting
	 * write access.
	 *
	 * @return null on success, otherwise the error
	 */
	public String cutOrCopy(boolean copy, HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames) {
		File folder = resolveFolder(request, mountingPoint, relativePath);
		if (folder == null || !checkForAccess(request, mountingPoint, copy)) {
			return copy ? "You are not allowed to copy files from this folder" : "You are not allowed to move files from this folder";
		}
		if (fileNames == null || fileNames.length == 0) {
			return "Select at least one file";
		}
		// All names are checked before the clipboard is replaced, so one bad name leaves the
		// earlier clipboard in place.
		for (int i = 0; i < fileNames.length; i++) {
			File f = childOf(request, folder, fileNames[i]);
			if (f == null || !f.exists()) {
				return "File not found: " + fileNames[i];
			}
		}
		Clipboard clipboard = new Clipboard();
		clipboard.copy = copy;
		clipboard.mountingPoint = mountingPoint;
		clipboard.relativePath = relativePath;
		clipboard.fileNames = fileNames;
		// Replaces any earlier clipboard, so each session holds only one cut or copy at a time.
		request.getSession().setAttribute(CLIPBOARD, clipboard);
		return null;
	}

	/**
	 * Pastes the files cut or copied before. Without options the files are pasted at once,
	 * unless some of them exist in the target: then nothing is done and the answer (state 2)
	 * marks those files with action 1. Files whose action is 2 are overwritten, 1 are skipped.
	 */
	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String relativePath, PasteOptions options) {
		Clipboard clipboard = (Clipboard) request.getSession().getAttribute(CLIPBOARD);
		if (clipboard == null) {
			return new PasteOptions(new PasteOptionsForOneFile[0], 3, "Nothing to paste. Cut or copy files first.");
		}
		File target = resolveFolder(request, mountingPoint, relativePath);
		// A cut needs write access on the source, because its originals are removed after pasting.
		File source = resolveFolder(request, clipboard.mountingPoint, clipboard.relativePath);
		if (target == null || !checkForAccess(request, mountingPoint, false)) {
			return new PasteOptions(new PasteOptionsForOneFile[0], 3, "You are not allowed to paste files into this folder");
		}
		if (source == null || !checkForAccess(request, clipboard.mountingPoint, clipboard.copy)) {
			return new PasteOptions(new PasteOptionsForOneFile[0], 3, "The files to paste can no longer be read");
		}

		// A client answer supplies the per-file actions; without one, they are worked out here.
		PasteOptionsForOneFile[] files = options == null ? null : options.getFiles();
		if (files == null) {
			files = new PasteOptionsForOneFile[clipboard.fileNames.length];
			boolean ask = false;
			for (int i = 0; i < files.length; i++) {
				// Existence is tested on the raw name here; each name is validated later by
				// childOf.
				boolean exists = new File(target, clipboard.fileNames[i]).exists();
				files[i] = new PasteOptionsForOneFile(clipboard.fileNames[i], exists ? 1 : 0);
				ask = ask || exists;
			}
			// Any clash returns state 2 before the disk is touched: for clipboard names a and b
			// with b already in the target, the actions come back as [0, 1].
			if (ask) {
				return new PasteOptions(files, 2, "One or more files exist in the target folder");
			}
		}

		StringBuffer errors = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			File from = childOf(request, source, files[i].getFileName());
			File to = childOf(request, target, files[i].getFileName());
			// Pasting an entry onto itself is skipped, because the overwrite step below would
			// otherwise delete the source.
			if (files[i].getAction() == 1 || (from != null && to != null && from.getAbsoluteFile().equals(to.getAbsoluteFile()))) {
				continue;
			}
			// isWithin(from, to) refuses pasting a folder into itself or into one of its own
			// sub-folders.
			if (from == null || to == null || !from.exists() || isWithin(from, to)) {
				errors.append("Unable to paste ").append(files[i].getFileName()).append(". ");
				continue;
			}
			try {
				// Any existing target is removed first, for action 0 as well as action 2.
				if (to.exists() && !deleteAll(to)) {
					throw new IOException("cannot overwrite " + to.getName());
				}
				// A cut tries a rename first; when the rename fails, for example across file
				// systems, it falls back to copying and then deleting the source.
				if (clipboard.copy || !from.renameTo(to)) {
					if (from.isDirectory()) {
						CommonUtils.copyFolder(from, to, null, true);
					} else {
						CommonUtils.copyFile(from, to);
					}
					if (!clipboard.copy) {
						deleteAll(from);
					}
				}
			} catch (IOException e) {
				errors.append("Unable to paste ").append(files[i].getFileName()).append(": ").append(e.getMessage()).append(". ");
			}
		}
		// A cut is used up by one paste, while a copy stays in the session for further pastes.
		if (!clipboard.copy) {
			request.getSession().removeAttribute(CLIPBOARD);
		}
		// State 1 when every file was pasted or skipped, otherwise 3 with all the messages joined.
		return new PasteOptions(files, errors.length() == 0 ? 1 : 3, errors.toString());
	}

	/**
	 * A zip entry is added only if it can be read
	 */
	boolean isFileAllowedToBeZipped(File dir, String name) {
		// Joins dir and name as new File(dir, name) and returns false for any entry that cannot be
		// read.
		return new File(dir, name).canRead();
	}

	/**
	 * @return the part of the name after the last dot, or "" if there is none
	 */
	protected String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Examples: "archive.tar.gz" gives "gz", ".profile" gives "profile", and "README" gives
		// "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The folder a request names, or null when the path is tricky, leaves the mounting point, is
	 * no folder, or is a sub-folder the user may not browse.
	 */
	private File resolveFolder(HttpServletRequest request, String mountingPoint, String relativePath) {
		// An empty mounting point or a ".." segment is rejected before the disk is touched.
		if (mountingPoint == null || mountingPoint.length() == 0 || !isFileNameKosher(request, relativePath)) {
			return null;
		}
		File root = getAbsolutePathFromMountingPoint(request, mountingPoint);
		File folder = getFilePath(request, mountingPoint, relativePath);
		// The folder must be an existing directory inside the root, compared by canonical path.
		// isWithin in both directions means the folder equals the root; any deeper folder also
		// needs includeSubFolders.
		if (!root.isDirectory() || !folder.isDirectory() || !isWithin(root, folder)
				|| (!isWithin(folder, root) && !includeSubFolders(request, mountingPoint))) {
			return null;
		}
		return folder;
	}

	/**
	 * The named file inside the folder, or null when the name is empty, tricky or leads outside
	 */
	private File childOf(HttpServletRequest request, File folder, String name) {
		if (name == null || name.trim().length() == 0 || !isFileNameKosher(request, name)) {
			return null;
		}
		File f = new File(folder, name);
		// The entry must be strictly inside the folder: the name "." resolves to the folder itself
		// and is rejected, and so is a link whose canonical path leads outside.
		return isWithin(folder, f) && !isWithin(f, folder) ? f : null;
	}

	/**
	 * Null, or any slash or backslash, fails; ".." and similar names are left to childOf to
	 * refuse.
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Compares canonical paths, so links and "." or ".." parts are resolved first; the added
	 * separator stops /data/ab from counting as inside /data/a. Any IOException counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String b = base.getCanonicalPath();
			String f = file.getCanonicalPath();
			// A base that already ends in a separator, such as a file-system root, is not given a
			// second one.
			return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean deleteAll(File f) {
		// A symbolic link to a folder is deleted as a link without descending into it, so its
		// target's contents stay. Results for the children are not checked, but the final delete
		// fails while any child remains, which makes the whole call false.
		File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		return f.delete();
	}
}
