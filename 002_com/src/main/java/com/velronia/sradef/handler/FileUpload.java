/*
 * Streams multipart uploads to disk with the commons-fileupload item iterator, so each file is
 * copied part by part rather than held whole. Each request gets one UploadProgress, registered
 * under the session id: it carries the byte count out and the abort signal in. The progress is
 * always removed from the registry in finally. getRenamedFileSuffix is a separate helper for
 * making a name unique.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.fileupload.UploadProgress;
import com.velronia.commons.fileupload.UploadRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.upload.UploadedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Base of the handlers that receive files from a multipart/form-data request.
 */
public class FileUpload extends BaseHandler {

	/**
	 * The name with the current time put before its extension, e.g. "a/report.txt" gives
	 * "a/report_1700000000000.txt", for a file that must not replace one of the same name.
	 */
	public static String getRenamedFileSuffix(String fileName) {
		// Both separators are checked so that names with either slash work.
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		// Covers no dot at all, a dot inside a folder name and a leading dot. For example "a.b/c"
		// gives "a.b/c_T" and ".profile" gives ".profile_T", where T is the current time.
		if (dot <= slash + 1) {
			dot = fileName.length();
		}
		return fileName.substring(0, dot) + "_" + System.currentTimeMillis() + fileName.substring(dot);
	}

	/**
	 * The file an upload is written to
	 */
	protected File createUploadFile(String folder, String fileName, String fileType) {
		return new File(folder, fileName);
	}

	protected List<UploadedFile> uploadFiles(HttpServletRequest request, String fileType, String namePrefix, String targetFolder) {
		// With no map given, the plain form fields are read and dropped.
		return uploadFiles(request, fileType, namePrefix, targetFolder, null);
	}

	/**
	 * Stores the files of the request in the target folder (see createUploadFile) and puts the
	 * other form fields into formFields. While it runs, the upload's progress is listed in
	 * UploadRegistry under the session id, where the user may also abort it or leave a comment
	 * for a file.
	 *
	 * @return the files received completely
	 */
	protected List<UploadedFile> uploadFiles(HttpServletRequest request, String fileType, String namePrefix,
			String targetFolder, Map<String, String> formFields) {
		List<UploadedFile> uploaded = new ArrayList<UploadedFile>();
		if (!ServletFileUpload.isMultipartContent(request)) {
			LoggingFW.log(30000, this, "Upload request is not multipart: " + request.getContentType());
			return uploaded;
		}
		String sessionId = request.getSession().getId();
		UploadProgress progress = new UploadProgress(true);
		// The session id is the key under which removeUpload drops this entry in finally.
		progress.setFileName(sessionId);
		progress.setFieldName("");
		// This is the length of the whole request body, multipart framing included, or -1 when the
		// client sends none.
		progress.setExpectedSize(request.getContentLengthLong());
		UploadRegistry.getInstance().addUpload(progress);
		// Holds the file being written so the catch can delete a partial file. It is reset to null
		// once a file is complete, so finished files are kept.
		File file = null;
		try {
			long transferred = 0;
			FileItemIterator items = new ServletFileUpload().getItemIterator(request);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField()) {
					String value = Streams.asString(item.openStream(), "UTF-8");
					if (formFields != null) {
						formFields.put(item.getFieldName(), value);
					}
					continue;
				}
				// Browsers may send the whole path of the file: keep its name only
				String name = item.getName() == null ? "" : item.getName();
				// For example "C:\docs\a.txt" gives "a.txt". With no separator, lastIndexOf gives
				// -1 and the whole name is kept.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				// Skips an empty name, as sent for a file input left empty, and the names "." and
				// "..".
				if (name.length() == 0 || name.equals(".") || name.equals("..")) {
					continue;
				}
				name = namePrefix + name;
				// The current file's name, which is also the key of the user's comment fetched
				// below.
				progress.setFieldName(name);
				file = createUploadFile(targetFolder, name, fileType);
				try (InputStream in = item.openStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked before each write. Once claimed, the copy stops with an
						// IOException, the catch deletes this partial file, and files finished
						// earlier stay in the returned list.
						if (progress.isClaimed()) {
							throw new IOException("Upload of " + name + " aborted by the user");
						}
						out.write(buffer, 0, n);
						transferred += n;
						progress.setTransferredBytes(transferred);
					}
				}
				// Read after the file is complete, so a comment left while it uploaded is picked
				// up. The result may be null.
				String comment = UploadRegistry.getInstance().takeCached(sessionId, name, true);
				uploaded.add(new UploadedFile(file.getAbsolutePath(), file.getName(), comment));
				file = null;
			}
			progress.complete(true);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Upload to " + targetFolder + " failed: " + e.getMessage());
			progress.setError(e.getMessage());
			progress.complete(false);
			if (file != null) {
				file.delete();
			}
		} finally {
			UploadRegistry.getInstance().removeUpload(sessionId);
		}
		return uploaded;
	}
}
