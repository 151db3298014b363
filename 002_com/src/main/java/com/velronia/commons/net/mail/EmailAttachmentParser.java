package com.velronia.commons.net.mail;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;
import org.jvnet.mimepull.MimeBoundaryReader;

public final class EmailAttachmentParser {

	/** Shared session used for parsing messages. */
	private static Session session = null;

	/**
	 * Detaches all the attachments in the given message from the message and
	 * adds them to the given MailPartBuilder object. The code also builds a
	 * list of the attachment names and saves them in the given id list.
	 * @param mimeFile
	 *            A RFC message that represents a mail.
	 * @param ids
	 *            A list to be populated with all attachment names
	 * @param part
	 *            A part builder to be populated with all the attachments
	 * @return A description of the parts of the message.
	 */
	public final String detachAttachments(final File mimeFile, final List ids, final MailPartBuilder part) throws IOException {

		// Handles both Sub Mimes and Upper Mimes.
		final List list = parseMimeParts(mimeFile, new ArrayList());

		// Pack the information back in the given builder.
		final StringBuffer buff = new StringBuffer();
		// Mode 2 is set only when a holder has an attachment, and in this class only uuencoded
		// parts carry one.
		part.setMode(1);
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			final MimeBodyHolder h = (MimeBodyHolder) iter.next();
			buff.append(h.contentType).append(" - Attached file: ").append(h.contentId == null ? " - " : h.contentId);

			if (h.contentId != null) {
				// Names are collected in list order, matching the part order in the message.
				ids.add(h.contentId);
			}

			if (h.dataSource != null) {
				h.dataSource.close();
			}

			if (h.attachment != null) {
				part.setMode(2);
				part.addAttachment(h.attachment.getFile(), h.contentId);
			}
		}

		/**
		 * This may return an empty string as well. And that's all right too.
		 */
		return buff.toString();
	}

	/**
	 * True if the line looks like the begin line of a uuencoded block, such as
	 * "begin 666 ".
	 * @param line
	 * @return
	 */
	private static boolean isUuencodeBeginLine(final String line) {
		return AntUtils.containsPattern(line, "begin [\\d]{3} ", false);
	}

	/**
	 * This method decodes the given file and overwrites it. It is suggested
	 * that the file has absolute path. This method assumes that the body of the
	 * file is in encoded format. This will decode an attachment only
	 */
	@SneakyThrows
	private boolean decodeBase64File(final File encodedFile, final String encoding) {

		if (!encodedFile.exists()) {
			return false;
		}

		// Decode into a temporary file, then replace the original with it.
		final File decodedFile = File.createTempFile("base64", null);

		final OutputStream os = new BufferedOutputStream(new FileOutputStream(decodedFile));
		final InputStream in = new BufferedInputStream(new FileInputStream(encodedFile));

		// Use MimeUtility to read and write
		try {
			// MimeUtility.decode accepts base64, quoted-printable, uuencode, 7bit, 8bit and
			// binary. Any other value throws MessagingException and the original file is left in
			// place.
			InputStream uuIn = javax.mail.internet.MimeUtility.decode(in, encoding);
			byte[] temp = new byte[4096];
			for (int read = uuIn.read(temp); read != -1; read = uuIn.read(temp)) {
				os.write(temp, 0, read);
			}
			uuIn.close();
			os.close();

			// The original is deleted first because the move need not replace an existing
			// target.
			if (!encodedFile.delete()) {
				LoggingFW.log(40000, this, "Unable to delete original BASE64 file. " + encodedFile.getAbsolutePath());
			}

			if (!AntUtils.getInstance().moveFile(decodedFile, encodedFile)) {
				LoggingFW.log(40000, this, "Unable to rename " + decodedFile.getAbsolutePath() + " to " + encodedFile.getAbsolutePath());
			}

			// Delete and rename failures are only logged, and true is still returned.
			return true;
		} catch (javax.mail.MessagingException e) {
			LoggingFW.log(40000, this, "Unable to decode " + encodedFile.getAbsolutePath() + ". " + e.getMessage());
			os.close();
			return false;
		}
	}

	private MimeMessage parseMessage(final InputStream in) {
		MimeMessage mm = null;
		try {
			mm = new MimeMessage(this.getSession(), in);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return mm;
	}

	/**
	 * Detaches the attachments of the given MIME file into the target folder
	 * and returns a copy of the message without them. The detached files are
	 * added to the given list. If an HTML footer is given, it is added to the
	 * returned file.
	 * @param mimeFile
	 *            File containing the message
	 * @param targetFolder
	 *            Folder the attachments are saved to
	 * @param attachments
	 *            A list to be populated with the detached files
	 * @param htmlFooter
	 *            HTML version of the footer
	 * @param textFooter
	 *            Text version of the footer
	 * @param addSameAsBody
	 *            True to add the footer as a separate HTML file
	 * @return The modified message, or null if the message has no MIME
	 *         boundary
	 */
	public final File detachToDirectory(final File mimeFile, final File targetFolder, final List attachments, final String htmlFooter, final String textFooter, final boolean addSameAsBody) throws IOException {

		final List ids = new ArrayList();
		// parseMimeParts fills this list with the boundaries it finds, message boundary first. It
		// stays empty when no boundary exists or when the uuencoded path returned early, so
		// uuencoded mail also yields null here.
		final List list = this.parseMimeParts(mimeFile, ids);

		if (ids.size() == 0) {
			return null;
		}

		// Move the parts to be detached into the target folder.
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			final MimeBodyHolder h = (MimeBodyHolder) iter.next();
			if (h.contentId != null) {

				// contentId has already been cut to its last path component and made unique, so
				// each target lands directly in targetFolder without overwriting a sibling.
				final File targetFile = new File(targetFolder, h.contentId);

				h.dataSource.moveTo(targetFile);
				h.dataSource.close();

				final List types = h.dataSource.getHeader("Content-Transfer-Encoding");
				if (types != null && types.size() > 0 && types.get(0) != null) {
					// The file is decoded in place with the first Content-Transfer-Encoding value.
					// Parts without that header are kept exactly as written.
					this.decodeBase64File(targetFile, (String) types.get(0));
				}

				attachments.add(targetFile);
			} else {
				h.dataSource.close();
			}
		}

		final File modifiedFile = rebuildMimeFile(mimeFile, list, ids);

		// A footer is added only when the HTML footer is non-empty. A text footer alone is
		// ignored.
		if (htmlFooter != null && htmlFooter.length() > 0) {
			// Modifies the modifiedFile in place.
			this.addFooterToFile(modifiedFile, htmlFooter, textFooter, addSameAsBody);
		}

		return modifiedFile;

	}

	/**
	 * Copies the header and text of a uuencoded message into a temporary file,
	 * followed by the footer, and moves the attachments of the given builder
	 * into the target folder.
	 * @see detachAttachments
	 */
	public final File detachUuencodedParts(final File mailFile, final File targetFolder, final String footer, final MailPartBuilder part) {

		// Read the file line by line and copy it to a temp file until the
		// beginning of an encoded block is found. Then add the footer.
		try {

			final FileReader fr = new FileReader(mailFile);
			final LineNumberReader in = new LineNumberReader(fr);

			final File tempFile = File.createTempFile("uue", null);
			final PrintWriter w = new PrintWriter(tempFile);

			boolean inserteStandardHeader = true;

			String line = null;
			while ((line = in.readLine()) != null) {

				// Copying stops at the first begin line. Everything after it, including later
				// text, is left out of the result.
				if (isUuencodeBeginLine(line)) {
					// Reached the beginning of the first uuencoded segment
					// Stop reading these
					break;
				}

				// Only the first blank line, which ends the header block, gets the HTML content
				// type inserted before it.
				if (line.trim().length() == 0 && inserteStandardHeader) {
					// First blank line. Insert header
					inserteStandardHeader = false;
					w.println("Content-type: text/html\r\n\r\n");
				}

				w.println(line);
			}

			// Insert the footer
			w.println(footer);

			// Done.
			in.close();
			w.close();

			// At this point we have a file that has the message text
			// and the footer.
			File modifiedMessage = tempFile;

			// Save attachments to the destination
			final List attachments = part.getAttachments();

			for (int i = 0; i < attachments.size(); i++) {
				final File target = new File(targetFolder, ((FileEntry) attachments.get(i)).getName());
				// On the first failed move, null is returned at once. Files moved before it stay
				// in targetFolder.
				if (!AntUtils.getInstance().moveFile(((FileEntry) attachments.get(i)).getFile(), target)) {
					LoggingFW.log(40000, this, "Unable to rename " + ((FileEntry) attachments.get(i)).getFile() + " to " + target);
					return null;
				}
			}

			return modifiedMessage;

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "IO Error while detaching a UUEncoded message. " + ioe.getMessage());
		}
		return null;
	}

	private String getAttachmentFileName(final MIMEPart dataHandler, final boolean logMessages) {

		List contentTypes = null;
		String contentType = null;

		List contentDispositions = dataHandler.getHeader("Content-Disposition");
		ContentDisposition cd;

		try {
			// If there exists an explicit disposition header. use it.
			if (contentDispositions != null && contentDispositions.size() != 0) {
				cd = new ContentDisposition((String) contentDispositions.get(0));
				contentType = cd.getParameter("filename");
			}
			if (contentType == null) {
				// No file name in the disposition. Try content-type header
				contentTypes = dataHandler.getHeader("Content-Type");
				if (contentTypes != null && contentTypes.size() != 0) {
					final ContentType ct = new ContentType((String) contentTypes.get(0));
					contentType = ct.getParameter("name");
				}
			}

			if (contentType != null) {
				// RFC 2047 encoded words are decoded before the path is stripped, so an encoded
				// "a/b.pdf" also ends up as "b.pdf".
				return toBaseFileName(MimeUtility.decodeText(contentType));
			}
			return contentType;

		} catch (javax.mail.internet.ParseException pe) {
			// A parse error yields null, so the part stays in the message.
			LoggingFW.log(40000, this, "Unable to parse content disposition. " + pe.getMessage());
		} catch (UnsupportedEncodingException uee) {
			LoggingFW.log(40000, this, "Unsupported encoding encountered. " + uee.getMessage());
		}
		return null;
	}

	/**
	 * Returns the last path component of the given file name, or null if
	 * nothing usable as a file name remains.
	 */
	private static String toBaseFileName(final String name) {
		if (name == null) {
			return null;
		}
		// With neither separator, lastIndexOf gives -1 and the whole name is kept. "C:\tmp\a.pdf"
		// and "x/y/a.pdf" both give "a.pdf".
		final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// Blank names, "." and ".." are rejected, so the caller skips the part rather than build a
		// path to a folder.
		if (base.trim().length() == 0 || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	/**
	 * It is assumed that the block passed to this method is
	 * uuencoded and we have found an "begin xyz.pqr" line
	 */
	private boolean readUuencodedPart(final List list, final LineNumberReader in, final String beginLine) throws IOException {

		String line = null;
		// The slice skips the 10 characters of "begin ", three mode digits and a space, so "begin
		// 644 docs/report.pdf" leaves "docs/report.pdf", and toBaseFileName reduces it to
		// "report.pdf".
		String targetFileName = toBaseFileName(beginLine.substring(10));
		if (targetFileName == null) {
			return false;
		}

		final File encodedFile = File.createTempFile("uue", null);
		final OutputStream os = new BufferedOutputStream(new FileOutputStream(encodedFile));
		// The begin line is kept because the uuencode decoder needs it to find the start of the
		// data.
		os.write((beginLine + "\r\n").getBytes());

		// Now that we have reached the beginning of the encoded segment,
		// keep on reading it until we find "end"
		boolean foundEndOfPart = false;
		while ((line = in.readLine()) != null) {

			// Factor in the \r\n stripped from the readLine()
			os.write((line + "\r\n").getBytes());

			if (line.trim().equals("end")) {
				// end of this uu encoded attachment
				foundEndOfPart = true;

				// Trailing blank line after the end marker
				os.write("\r\n".getBytes());
				break;
			}
		}

		os.close();

		// A block without an "end" line is discarded and its temp file deleted.
		if (!foundEndOfPart) {
			// Probably malformed. Delete the file and return
			encodedFile.delete();
			return false;
		}

		// Since we are here, we found a valid uu encoded part. Decode it
		// and add it to the list
		if (this.decodeBase64File(encodedFile, "uuencode")) {
			// decodeBase64File has overwritten encodedFile, so this reference now points at the
			// decoded bytes.
			final FileRef ar = new FileRef();
			ar.setFile(encodedFile);

			final MimeBodyHolder h = new MimeBodyHolder();
			h.contentId = targetFileName;
			h.attachment = ar;

			list.add(h);
			return true;
		}
		return false;
	}

	/**
	 * Searches the file for the first uuencoded block and reads it into the
	 * given list. Returns true if a block was read successfully.
	 */
	private boolean findUuencodedPart(final File mimeFile, final List list) {

		try {
			// We need read the file line by line.
			final FileReader fr = new FileReader(mimeFile);
			final LineNumberReader in = new LineNumberReader(fr);

			String line = null;
			while ((line = in.readLine()) != null) {

				if (isUuencodeBeginLine(line)) {

					// Found a beginning of an encoded part. Read it off
					final boolean success = readUuencodedPart(list, in, line);
					// Reading stops after the first begin line, whether or not that block decodes.
					in.close();
					return success;
				}
			}

			// Clean up and return
			in.close();
			return false;

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "Error while searching for UUEncoded message. " + ioe.getMessage());
		}

		return false;
	}

	/**
	 * Reads the parts under the boundary found in the given content type and
	 * adds them to the list, descending into nested parts.
	 * @param mimeMessage
	 * @param boundaries
	 * @param contentType
	 * @return True if the content type had a boundary
	 */
	private boolean detachMimeParts(final File mimeMessage, final List boundaries, final MIMEConfig metadata, final String contentType, final List list, final String name) throws IOException {

		String boundary = null;
		// The quoted form is tried first. The unquoted form stops at a space or semicolon.
		boundary = AntUtils.findGroup(contentType, "boundary=\"(([^\"]*))", 1, 2);
		if (boundary == null || boundary.trim().length() == 0) {
			boundary = AntUtils.findGroup(contentType, "boundary=(([^ ;]*))", 1, 2);
		}

		// At least 3 characters are required so that a pair of quotes can be stripped and one
		// character still remains: "\"a\"" becomes "a".
		if (boundary != null && boundary.length() >= 3) {
			if (boundary.charAt(0) == '"' && boundary.charAt(boundary.length() - 1) == '"') {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
			if (boundary.charAt(0) == '\'' && boundary.charAt(boundary.length() - 1) == '\'') {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
		}

		// Loop and extract the Mime Parts. Also keep reading off more mimes if found
		if (boundary != null && boundary.length() > 0) {
			// PROCESS BODY
			boundaries.add(boundary);
			final InputStream in = new FileInputStream(mimeMessage);
			MIMEMessage mpr = new MIMEMessage(in, boundary, metadata);
			List parts = mpr.getAttachments();
			for (int i = 0; i < parts.size(); i++) {
				final MimeBodyHolder h = new MimeBodyHolder();
				h.dataSource = (MIMEPart) parts.get(i);
				// This holds a dotted position label, not a MIME type. The third part inside
				// top-level part 2 gets "2.3".
				h.contentType = name + "." + (i + 1);

				// Sometimes content disposition is not set. In such cases, we need to rest on content types.
				String filename = getAttachmentFileName((MIMEPart) parts.get(i), true);
				if (shouldDetachPart(filename, (MIMEPart) parts.get(i))) {
					// Found a file that needs to be detached.
					h.contentId = filename;
				} else {
					// This part either doesn't have a name, or maybe this is a
					// multipart/alternative.
					h.contentId = null;
				}
				list.add(h);

				// The whole file is opened again for each nested boundary. The result records
				// whether this part was itself split by a boundary.
				h.consumed = detachMimeParts(mimeMessage, boundaries, metadata, ((MIMEPart) parts.get(i)).getContentType(), list, h.contentType);
			}
			in.close();
			return true;
		}

		return false;
	}

	/**
	 * Makes the names in the given list unique by prefixing duplicates with
	 * their position.
	 */
	private static void makeNamesUnique(final List list) {
		final Set ids = new HashSet();
		for (int i = 0; i < list.size(); i++) {
			if (((MimeBodyHolder) list.get(i)).contentId != null) {
				if (ids.contains(((MimeBodyHolder) list.get(i)).contentId)) {
					((MimeBodyHolder) list.get(i)).contentId = (i + 1) + "_" + ((MimeBodyHolder) list.get(i)).contentId;
				}
				ids.add(((MimeBodyHolder) list.get(i)).contentId);
			}
		}
	}

	private static Session getSession() {
		// A single session with empty properties is created on first use and shared by every
		// instance.
		if (session == null) {
			session = Session.getInstance(new Properties());
		}
		return session;
	}

	/**
	 * Inserts the given footer before </body> if one is found, else just
	 * appends it to the given body.
	 */
	private static String insertBeforeBodyEnd(final String body, final String footer) {

		// With no body, the footer alone becomes the content.
		if (body == null) {
			return footer;
		}

		// The search ignores case and uses the first match. In "<p>x</p></BODY>" the footer goes
		// right before "</BODY>".
		int pos = body.toLowerCase().indexOf("</body>");
		if (pos >= 0) {
			return body.substring(0, pos) + footer + body.substring(pos, body.length());
		}
		return body + footer;
	}

	private static boolean shouldDetachPart(final String filename, final MIMEPart dataHandler) {

		if (filename == null) {
			return false;
		}

		final String type = dataHandler.getContentType();
		List contentIds = dataHandler.getHeader("Content-ID");
		// Setting this system property to "true" makes images with a Content-ID detachable as
		// well.
		if (System.getProperty("IgnoreContentIDHeaderWhenDetaching", "false").equals("true")) {
			contentIds = null;
		}

		// Images referenced by a Content-ID stay in the message
		if (contentIds != null && contentIds.size() > 0 && ((String) contentIds.get(0)).trim().length() > 0 && type.toLowerCase().startsWith("image/")) {
			return false;
		}

		return true;
	}

	/**
	 * If the boundary reader flags the file, it first tries to extract a
	 * "uuencoded" section in the file.
	 * Returns the list of parsed mimes. If none found, empty list is returned.
	 * Never returns null.
	 */
	private List parseMimeParts(final File mimeMessage, final List boundaries) throws IOException {

		final List list = new ArrayList();

		final MimeBoundaryReader reader = new MimeBoundaryReader();

		final String messageBoundary = reader.getBoundary(mimeMessage); // Get the MIME boundary

		// A uuencoded block, when one is found, takes the place of MIME parsing entirely. Only the
		// first block is read.
		if (reader.hasNoContentType()) {
			// Search for uuencoded parts
			if (findUuencodedPart(mimeMessage, list)) {
				// Found with uuencoded parts.
				return list;
			}
		}

		if (messageBoundary == null || messageBoundary.length() == 0) {
			// Could not find a boundary. This file may
			// not have any boundaries. Caller method will handle the error
			return list;
		}

		boundaries.add(messageBoundary);

		// At this point, we have a start boundary. Process the file
		//
		final InputStream in = new FileInputStream(mimeMessage);
		final MIMEConfig metadata = new MIMEConfig();
		MIMEMessage mpr = new MIMEMessage(in, messageBoundary, metadata);

		final List parts = mpr.getAttachments();
		for (int i = 0; i < parts.size(); i++) {
			final MimeBodyHolder h = new MimeBodyHolder();
			h.dataSource = (MIMEPart) parts.get(i);
			// Top-level parts are labelled "1", "2" and so on, which nested labels extend.
			h.contentType = (i + 1) + "";

			// Sometimes content disposition is not set. In such cases, we need to rest on content types.
			String filename = getAttachmentFileName((MIMEPart) parts.get(i), true);

			if (shouldDetachPart(filename, (MIMEPart) parts.get(i))) {
				// Found a file that needs to be detached.
				h.contentId = filename;
			} else {
				// This part either doesn't have a name, or maybe this is a
				// multipart/alternative.
				h.contentId = null;
			}

			list.add(h);

			// Parse any submimes
			h.consumed = detachMimeParts(mimeMessage, boundaries, metadata, ((MIMEPart) parts.get(i)).getContentType(), list, h.contentType);
		}

		in.close();

		// Check to see if we have multiple attachments with the same name
		makeNamesUnique(list);

		return list;

	}

	/**
	 * True if the line contains a boundary
	 */
	private static boolean containsBoundary(final List boundaries, final String line) {
		for (Iterator iter = boundaries.iterator(); iter.hasNext();) {
			final String boundary = (String) iter.next();
			// This is an exact match only. The closing form "--b--" and a delimiter with trailing
			// spaces are not counted.
			if (line.equals("--" + boundary)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the message into a temporary file, leaving out the parts that
	 * are marked for detaching.
	 */
	private File rebuildMimeFile(final File mimeMessage, final List list, final List boundaries) throws IOException {
		final FileReader fr = new FileReader(mimeMessage);
		final LineNumberReader in = new LineNumberReader(fr);

		final File file = File.createTempFile("modi", null);
		final FileOutputStream fos = new FileOutputStream(file);

		int countBoundaries = -1;

		boolean writeIt = true;

		// Start building the file
		String line = null;
		String line_end = "\r\n";
		boolean writeReplacement = true;
		while ((line = in.readLine()) != null) {

			if (containsBoundary(boundaries, line)) {
				// Reached a new part

				countBoundaries++;

				// The n-th delimiter line (counting from 0) maps to list entry n. This holds
				// because the list is filled depth-first, each part followed by its nested parts,
				// which is the order their delimiters appear in the file.
				if (countBoundaries < list.size() && ((MimeBodyHolder) list.get(countBoundaries)).contentId != null) {
					// This part need to be detached
					writeIt = false;
					// The delimiter line of a detached part is skipped too, so the part leaves no
					// trace until the next delimiter turns writing back on.
					continue;
				}
				writeIt = true;
			}

			if (writeIt) {
				// Only lines after the first delimiter count as body. Headers and preamble alone
				// still leave writeReplacement true.
				if (countBoundaries >= 0) {
					// A body part has been written.
					writeReplacement = false;
				}
				fos.write(line.getBytes());
				fos.write(line_end.getBytes());
			}
		}
		fr.close();

		// If there was no body part, write one dummy
		if (writeReplacement) {
			// When every part was detached, a blank text/plain part is added so the rebuilt
			// multipart still holds one body part.
			fos.write(("\r\n--" + ((String) boundaries.get(0)) + line_end).getBytes());
			fos.write(("Content-Type: text/plain" + line_end).getBytes());
			fos.write((line_end).getBytes());
			fos.write((line_end).getBytes());
		}

		// Write the ending boundary
		fos.write(("\r\n--" + boundaries.get(0) + "--" + line_end).getBytes());

		fos.close();

		// The rebuilt file is removed when the JVM exits, so callers must use or copy it before
		// then.
		file.deleteOnExit();
		return file;
	}

	@SneakyThrows
	private boolean addFooterToEmlFile(final File emlFile, final String htmlFooter, final String textFooter) throws VelroniaException {

		// First we need to get the javax.mail.MimeMessage
		// Then insert the footers in the appropriate places.
		// Once done, save the changes and replace the emlFile with the new file.

		final FileInputStream fis = new FileInputStream(emlFile);
		final MimeMessage mm = this.parseMessage(fis);

		boolean messageIsUpdated = this.insertFooterInMessage(mm, htmlFooter, textFooter);

		try {
			fis.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to close the input streap for " + emlFile + ". Error: " + e.getMessage());
		}

		if (!messageIsUpdated) {
			return false;
		}

		// Now save the updated mail to a file. If it all goes well, rename it to
		// the given emlFile, else return false.

		try {

			final File tempFile = File.createTempFile("xeams", null);
			SmtpMailer.writeMessageToFile(mm, tempFile);
			// The old file is removed first so that renameTo can take its name.
			if (emlFile.exists()) {
				emlFile.delete();
			}
			return tempFile.renameTo(emlFile);

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to save a MimeMessage to file due to an IOException. " + e.getMessage());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to save a MimeMessage to File due to a MessagingException. " + e.getMessage());
		}
		return false;
	}

	/**
	 * Inserts a footer in the given message. Note that this won't work for all messages.
	 * @param mm
	 * @param htmlFooter
	 * @param textFooter
	 * @return True if the footer was inserted
	 */
	private boolean insertFooterInMessage(final MimeMessage mm, final String htmlFooter, final String textFooter) {

		// If the content is Multipart, find the text/html or text/plain part,
		// update it and return true. Return false if no place for the footer was found.

		try {

			Object content = mm.getContent();
			String type = mm.getContentType();

			if (content instanceof Multipart) {
				// Loop and look for HTML or Text bodies

				final Multipart mp = (Multipart) content;
				String extractedType = null;
				BodyPart bp = null;
				Object extractedContent = null;

				for (int i = 0; i < mp.getCount(); i++) {

					bp = mp.getBodyPart(i);
					extractedContent = bp.getContent();
					extractedType = bp.getContentType().toLowerCase();

					// Parts are checked in order, and the first one that takes the footer ends the
					// search. A failed alternative lets the loop go on to later parts.
					if (extractedType.indexOf("multipart/alternative") >= 0) {

						boolean inserted = this.insertFooterInMultipart(extractedContent, htmlFooter);
						if (inserted) {
							mm.saveChanges();
							return true;
						}

					} else if (extractedType.indexOf("text/html") >= 0) {

						final String str = insertBeforeBodyEnd(extractedContent.toString(), htmlFooter);
						bp.setContent(str, extractedType);
						mm.saveChanges();
						return true;

					} else if (extractedType.indexOf("text/plain") >= 0) {

						// Two CRLFs separate the plain-text body from its footer.
						final String str1 = extractedContent.toString() + "\r\n\r\n" + textFooter;
						bp.setContent(str1, extractedType);
						mm.saveChanges();
						return true;
					}
				}

			} else {
				if (type.toLowerCase().indexOf("text/html") >= 0) {

					final String str = insertBeforeBodyEnd(content.toString(), htmlFooter);
					mm.setContent(str, type);
					mm.saveChanges();
					return true;

				} else if (type.toLowerCase().indexOf("text/plain") >= 0) {

					final String str1 = content.toString() + "\r\n\r\n" + textFooter;
					mm.setContent(str1, type);
					mm.saveChanges();
					return true;

				}

			}

		} catch (MessagingException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Called when multipart alternative is encountered. This method also handles multipart related parts.
	 * The given content is updated in place; the caller saves the changes.
	 * This method returns true if it could update the content successfully.
	 */
	private boolean insertFooterInMultipart(final Object objectCleared, final String htmlFooter) {

		String type = null;

		try {
			final Multipart p = (Multipart) objectCleared;

			for (int i = 0; i < p.getCount(); i++) {

				final BodyPart bp = p.getBodyPart(i);
				final Object partObj = bp.getContent();
				type = bp.getContentType().toLowerCase();

				// Check for text/html
				if (type.toLowerCase().indexOf("text/html") >= 0) {
					// The change is made only in memory. The caller's saveChanges applies it.
					bp.setContent(insertBeforeBodyEnd(partObj.toString(), htmlFooter), type);
					// We don't bother to save changes and let the caller handle it.
					return true;
				} else if (type.toLowerCase().indexOf("multipart/related") >= 0) {
					// A multipart related part is followed by items like
					// text/html, image/jpeg, etc. Search it as well.
					boolean foundAndSet = this.insertFooterInMultipart(partObj, htmlFooter);
					// The related part's result is returned directly, so later parts of this
					// alternative are never examined.
					return foundAndSet;
				}
			}

			return false;
		} catch (MessagingException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		} catch (Exception e) {
			LoggingFW.log(40000, "EmailAttachmentParser", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Given an EML file, adds the given footer to it.
	 * If the "insert.footer.inBody" property is "true" (this is also the
	 * default) this method first tries to insert the footer in the body of the
	 * EML file. Otherwise, or if that fails, the footer is appended to the EML
	 * file as another MimePart.
	 */
	@SneakyThrows
	private void addFooterToFile(final File file, final String htmlFooter, final String textFooter, final boolean addSameAsBody) {

		// The property defaults to "true". Any other value goes straight to appending the footer
		// as a separate part.
		if (System.getProperty("insert.footer.inBody", "true").equals("true")) {
			try {
				if (this.addFooterToEmlFile(file, htmlFooter, textFooter)) {
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				// The method declares no checked exceptions, and SneakyThrows lets this
				// IOException escape anyway.
				throw new IOException(e.getMessage());
			}
		}

		// Build a new message with the original content and the footer as a second part
		final InputStream in = new FileInputStream(file);
		MimeMessage mm = this.parseMessage(in);

		final MimeMessage mmNew = new MimeMessage(this.getSession());
		final MimeBodyPart orgBody = new MimeBodyPart();
		orgBody.setContent(mm.getContent(), mm.getContentType());

		File linkFile = null;
		final MimeBodyPart replacedBody = new MimeBodyPart();

		if (addSameAsBody) {
			File linkFilePlaceHolder = File.createTempFile("link", ".htm");
			linkFile = linkFilePlaceHolder;
			CommonUtils.writeToFile(linkFile, htmlFooter);
			replacedBody.attachFile(linkFile);

			if (System.getProperty("addSMTPFooterInline", "false").equals("true")) {
				replacedBody.setDisposition("inline");
			}

			// This replaces the Content-Type set by attachFile, naming the temp file as the
			// attachment.
			replacedBody.setHeader("Content-Type", "text/html; name=" + linkFile.getName());

		} else {
			replacedBody.setContent(htmlFooter, "text/html");
			// The disposition comes from a system property and defaults to "inline".
			replacedBody.setHeader("Content-Disposition", System.getProperty( "attachment.disposition.type", "inline"));
		}

		// add the replaced content
		final Multipart mp = new MimeMultipart();
		mp.addBodyPart(orgBody);
		mp.addBodyPart(replacedBody);

		// The original header lines are copied, and setContent below then replaces the content
		// type with the new multipart one.
		Enumeration e = mm.getAllHeaderLines();
		while (e.hasMoreElements()) {
			mmNew.addHeaderLine((String) e.nextElement());
		}
		mmNew.setContent(mp);
		mmNew.saveChanges();

		// Now we have the mime file in mmNew
		// It's time to write it out to a file and replace this one

		final File newFile = new File(file + "_tmp.eml");
		final FileOutputStream fos = new FileOutputStream(newFile);
		mmNew.writeTo(fos);
		fos.close();
		in.close();

		// Time to rename it back to the original file
		file.delete();

		if (linkFile != null) {
			// The link file is read while the message is written, so it can only be deleted after
			// writeTo.
			linkFile.delete();
		}

		newFile.renameTo(file);
	}

}
