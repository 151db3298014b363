/*
 * Holds an attachment's name, content ID and data buffer, and can read the headers of a JavaMail
 * Part.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;

public final class MailAttachment {
    public static int MODE_NONE = 0x0;
    public static int MODE_ATTACHMENT = 0x1;
    public static int MODE_INLINE = 0x2;
    public static int MODE_HIDDEN = 0x4;
    private static int mode = MODE_NONE;
    public static int MODE_DEFAULT = MODE_ATTACHMENT;
    
    private String name;
    private String contentId;
    private byte data[];
    
    public MailAttachment(int mode, String name, String contentId) {
	this.name = name;
	// A content ID ending in ".1" is stored without those two characters, so "logo.1" becomes
	// "logo"; null is kept as null.
	if (contentId != null && contentId.endsWith(".1")) {
	    contentId = contentId.substring(0, contentId.length() - 2);
	}
	this.contentId = contentId;
    }
    
    /**
     * Each call replaces the previous buffer with a new zero-filled array and returns it for the
     * caller to fill; a negative length throws NegativeArraySizeException.
     */
    public final byte[] allocateData(int length) {
	this.data = new byte[length];
	return this.data;
    }
    
    public final String getName() {
        return name;
    }
    
    public final String getContentId() {
        return contentId;
    }
    
    public final void setName(String name) {
        this.name = name;
    }

    public final void setContentId(String contentId) {
        this.contentId = contentId;
    }
    
    /**
     * Reads all the headers associated with this part. It ignores the data associated
     * with this part 
     * @param part
     */
    public final void collectHeaders(final Part part) {
	// A null part returns without reading or logging anything.
	if (part == null)
	    return;
	
	try {
	    StringBuffer headers = new StringBuffer(1024);

	    Header header = null;
	    Enumeration enumm = part.getAllHeaders();
	    while (enumm.hasMoreElements()) {
		header = (Header) enumm.nextElement();
		headers.append(header.getName())
		.append(": ")
		.append(header.getValue())
		.append("\r\n");
	    }
	} catch (MessagingException me) {
	    // Header read failures are logged at level 40000 instead of being thrown to the caller.
	    LoggingFW.log(40000, this, "Unable to parse headers for a given Part. "
		    + me.getMessage());
	}
    }
}
