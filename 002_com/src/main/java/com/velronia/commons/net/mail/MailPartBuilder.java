/*
 * Holds a content mode for building mail parts and, in MODE_HTML_AND_ATTACHMENTS, a list of
 * FileEntry attachments that getAttachments hands to the caller.
 */
package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper object for building Mail Parts for MailBuilder. Its primary
 * purpose is to abstract out logic for MailParts.
 * 
 * 
 */
public final class MailPartBuilder {

	public static final int MODE_TEXT = 0;
	public static final int MODE_HTML_AND_ATTACHMENTS = 2;
	private int mode = MODE_TEXT;

	/**
	 * Stays null until setMode selects MODE_HTML_AND_ATTACHMENTS, so addAttachment needs that call
	 * first.
	 */
	private List folders = null;

	/**
	 * Constructor
	 * 
	 */
	public MailPartBuilder() {
		// do nothing.
	}

	/**
	 * Returns the mode
	 * 
	 * @return Mode
	 */
	public final int getMode() {
		return mode;
	}

	/**
	 * Sets the mode
	 * 
	 * @param mode
	 *            For example MODE_TEXT or MODE_HTML_AND_ATTACHMENTS
	 */
	public final void setMode(int mode) {

		this.mode = mode;

		if (this.mode == MODE_HTML_AND_ATTACHMENTS) {
			// Each such call starts a fresh list, dropping earlier attachments; switching to
			// another mode keeps the old list.
			folders = new ArrayList();
		}

	}

	/**
	 * Adds an attachment for the email. <br>
	 * <br>
	 * This is valid only if the content type is MODE_HTML_AND_ATTACHMENTS<br>
	 * <br>
	 * 
	 * @param file
	 *            An attached file
	 * @param mime
	 *            The attachment mime type
	 */
	public final void addAttachment(File file, String mime) {

		FileEntry e = new FileEntry();
		// The mime type is stored as the entry's name.
		e.setName(mime);
		e.setFile(file);

		folders.add(e);

	}

	/**
	 * Returns the attachment list which is used by MailBuilder. This private
	 * member is explicitly returned as is, which means changing anything will
	 * change the original content.
	 * 
	 * 
	 */
	public final List getAttachments() {
		return this.folders;
	}

}
