/*
 * Singleton that the request layer calls for every file operation. Each method first runs the
 * configured server's validateSession, which throws AFEException for a request without a logged in
 * user, and only then forwards the same arguments to the server and returns its result unchanged.
 * The server must be installed with setServer before the first call, because until then server is
 * null and every method fails with a NullPointerException. All requests share the one instance and
 * the one server it holds.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;

import javax.servlet.http.HttpServletRequest;

/**
 * Entry point of the file operations: checks that the request has a user, then hands the call
 * to the server the application set at start-up.
 */
public final class FileManager {

	/**
	 * Created when the class is loaded, so getInstance needs no locking and always returns the
	 * same object.
	 */
	private static final FileManager instance = new FileManager();
	/**
	 * A plain field written only by setServer; every call uses whichever server was set last.
	 */
	private DefaultFileManagerServer server;

	/**
	 * Private, so getInstance is the only way to reach the object.
	 */
	private FileManager() {
	}

	public static FileManager getInstance() {
		return instance;
	}

	public void setServer(DefaultFileManagerServer server) {
		this.server = server;
	}

	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException {
		// Validation runs first, so no mounting points are computed for a request without a user.
		server.validateSession(request);
		return server.getMountingPoints(request);
	}

	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String relativePath, String filter) throws AFEException {
		server.validateSession(request);
		// After validation passes, the server's getFiles can still throw its own AFEException for
		// a folder that is missing or not allowed.
		return server.getFiles(request, mountingPoint, relativePath, filter);
	}

	public String zipFiles(HttpServletRequest request, String mountingPoint, String relativePath, String zipFileName, String[] fileNames) throws AFEException {
		server.validateSession(request);
		return server.zipFiles(request, mountingPoint, relativePath, zipFileName, fileNames);
	}

	public String unzipFiles(HttpServletRequest request, String mountingPoint, String relativePath, String fileName) throws AFEException {
		server.validateSession(request);
		return server.unzipFiles(request, mountingPoint, relativePath, fileName);
	}

	public String deleteFile(HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames) throws AFEException {
		server.validateSession(request);
		return server.deleteFile(request, mountingPoint, relativePath, fileNames);
	}

	public String rename(HttpServletRequest request, String mountingPoint, String relativePath, String oldName, String newName) throws AFEException {
		server.validateSession(request);
		return server.rename(request, mountingPoint, relativePath, oldName, newName);
	}

	public String newFolder(HttpServletRequest request, String mountingPoint, String relativePath, String folderName) throws AFEException {
		server.validateSession(request);
		return server.newFolder(request, mountingPoint, relativePath, folderName);
	}

	/**
	 * copy is forwarded as given: true copies and needs read access, false cuts and needs write
	 * access.
	 */
	public String cutOrCopy(boolean copy, HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames) throws AFEException {
		server.validateSession(request);
		return server.cutOrCopy(copy, request, mountingPoint, relativePath, fileNames);
	}

	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String relativePath, PasteOptions options) throws AFEException {
		server.validateSession(request);
		// options may be null on the first paste; the server then works out the per-file actions
		// itself.
		return server.paste(request, mountingPoint, relativePath, options);
	}

	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String relativePath, String[] fileNames,
			boolean forUpload, int expIndex, boolean includeFolders, String fullNameForUser, String recipientEmailAddresses,
			String ccEmailAddresses, String subject, String message, String expiryTime, boolean doPreview) throws AFEException {
		// Every argument is passed through in the same order; building the link and any mail is
		// left entirely to the server.
		server.validateSession(request);
		return server.generatePublicLink(request, mountingPoint, relativePath, fileNames, forUpload, expIndex, includeFolders,
				fullNameForUser, recipientEmailAddresses, ccEmailAddresses, subject, message, expiryTime, doPreview);
	}
}
