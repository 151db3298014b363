package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Holds a whole message as raw bytes. The header section ends at the first blank line, i.e. the
 * first CRLF CRLF pair.
 */
public final class RawMail {
    private byte data[];
    /**
     * Parses the header block at the start of rawMail. Repeated headers are joined with ",".
     * Returns "" rather than null when the header is absent, empty or unparsable.
     */
    public static String getHeader2(String rawMail, String header) {
	String tmpValue = null;
	try {
	    InternetHeaders headers = new InternetHeaders(CommonUtils.toInputStream(rawMail));
	    tmpValue = headers.getHeader(header, ",");
	    if (tmpValue == null || tmpValue.length() == 0)
		return "";
	    return tmpValue;
	} catch (MessagingException me) {
	    return "";
	}	
    }

    public RawMail() {
    }
    
    /**
     * Keeps the given array itself. Later edits to the caller's array show through.
     */
    public RawMail(byte data[]) {
	this.data = data;
    }
    
    public RawMail(File file) throws IOException {
	this(CommonUtils.readBytes(file));
    }
    
    /**
     * Replaces the header section of the raw mail with the given string.
     * Leading and trailing whitespace of the new header is trimmed and the
     * blank line separating header and body is added.
     *
     * @param newHeader
     */
    public final void appendHeader(String newHeader) {
	//get the position of the original body
	int headerpos = findHeaderEnd();

	//trim the new header text so that if has any extra space, it does not
	//get appended to our original body
	newHeader = newHeader.trim() + "\r\n\r\n";

	// Sized for the new header plus the body bytes kept from headerpos on. If findHeaderEnd
	// returns 0, the whole old message is kept as body.
	ByteArrayOutputStream baos = new ByteArrayOutputStream(newHeader.length()
		+ this.data.length - headerpos);
	try {

	    // The check below counts header characters, not UTF-8 bytes. A non-ASCII header therefore
	    // logs a mismatch, but data is still replaced.
	    baos.write(newHeader.getBytes("UTF-8"));
	    baos.write(this.data, headerpos, this.data.length - headerpos);

	    //check the length of the buffer
	    int givenLength = this.data.length
		    + newHeader.length() - headerpos;

	    this.data = baos.toByteArray();

	    if (this.data.length != givenLength) {
		if (LoggingFW.isDebugEnabled(this))
		    LoggingFW.log(10000,
			    this,
			    "Tried to append new header but the "
			    + "expected size did not match. "
			    + "Expected size = " + givenLength
			    + ", actual size = " + this.data.length
			    + "\r\nHeader Pos = " + headerpos
			    + "\r\nNew Header = " + newHeader
			    + "\r\nFinal body = " + ((this.data.length > 4096 )? new String(this.data, 0, 4096) : new String(this.data)));
	    }

	} catch (IOException ioe) {
	    // data is assigned only after both writes succeed, so on failure the message stays
	    // unchanged.
	    LoggingFW.log(40000,
		    this,
		    "Unable to build new message. "
		    + ioe.getMessage(),
		    ioe
		    );
	}
    }

    /**
     * Returns the position just after the blank line that ends the header.
     * Returns 0 if the header end is not found.
     *
     * If ALL lines are empty, an empty header followed by an empty body is
     * represented as consecutive CRLF characters and 4 is returned.
     */
    private int findHeaderEnd() {
	//we have to be really careful here because body of the mail
	//could be a binary file
	//now headers, whether they are single line, or multi-line
	//always end with a long line that is empty
	final int LOOKING_FOR_CR = 0;
	// Only CR and LF advance the state and any other byte resets it. Bare-LF line endings never
	// end the header, so such data returns 0.
	final int LOOKING_FOR_LF = 1;
	final int LOOKING_FOR_CR_AFTER_LF = 2;
	final int LOOKING_FOR_LF_AFTER_CR_AFTER_LF = 3;
	int state = LOOKING_FOR_CR;

	// Example: "A: b\r\n\r\nbody" has its second LF at index 7, so 8 is returned and the body
	// starts at 'b' of "body".
	for (int i = 0; i < this.data.length; i++) {
	    if (data[i] == '\r') {
		if (state == LOOKING_FOR_CR)
		    state += 1;
		if (state == LOOKING_FOR_CR_AFTER_LF) {
		    state = LOOKING_FOR_LF_AFTER_CR_AFTER_LF;
		}
	    } else if (data[i] == '\n') {
		if (state == LOOKING_FOR_LF)
		    state += 1;
		if (state == LOOKING_FOR_LF_AFTER_CR_AFTER_LF) {
		    return i + 1;
		}
	    } else {
		state = LOOKING_FOR_CR;
	    }
	}
	return 0;
    }

    /**
     * Writes the contents of this object to the given output stream.  This also
     * performs byte stuffing for the period dot and appends the terminating
     * line containing a single period.
     *
     * NOTE::>   This method does not take care of any encoding issue at all
     *
     * @param outStream
     *
     * @return  The number of bytes written to the output stream
     */
    public final long writeTo(OutputStream outStream) {
	// Writes SMTP DATA form: each line starting with '.' gets one extra '.', and a "." line ends
	// the data.
	ByteArrayInputStream bais = new ByteArrayInputStream(this.data);
	byte TWO_DOTS_CRLF[] = new byte[]{'.', '.', '\r', '\n'};
	byte ONE_DOT_CRLF[] = new byte[]{'.', '\r', '\n'};
	byte sepereationLine[] = new byte[]{'\r', '\n', '.', '\r', '\n'};

	boolean lastRealLineEndedInCRLF = false;
	long bytesWritten = 0;
	byte bytes[] = null;

	byte lastLine[] = null; //this is used for debugging only

	while ((bytes = readLine(bais)) != null) {
	    if (bytes.length >= 2 && bytes[0] == '.') {
		//need byte stuffing
		byte newBytes[] = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, newBytes, 1, bytes.length);

		//now put a period before this
		newBytes[0] = '.';

		bytes = newBytes; //assign bytes to this new array
	    }

	    // Records whether the last line written ends in CRLF. This decides whether the terminator
	    // needs its own CRLF first.
	    if (bytes.length >= 2) {
		if (bytes[bytes.length - 2] == '\r' &&
			bytes[bytes.length - 1] == '\n')
		    lastRealLineEndedInCRLF = true;
		else
		    lastRealLineEndedInCRLF = false;
	    } else
		lastRealLineEndedInCRLF = false;


	    // Write failures are not reported to the caller. The bytes of a failed write are not
	    // counted.
	    try {
		if ((bytes.length == 2
			&& bytes[0] == '.'
			&& bytes[1] == '\r') ||
			(bytes.length == 3
			&& bytes[0] == '.'
			&& bytes[1] == '\r'
			&& bytes[2] == '\n')
			) {
		    outStream.write(TWO_DOTS_CRLF);
		    bytesWritten += 4;
		} else {
		    outStream.write(bytes);
		    bytesWritten += bytes.length;
		}
	    } catch (IOException ioe) {
	    }

	    lastLine = bytes;
	}

	if (LoggingFW.isDebugEnabled("LastEmailLine")) {
	    LoggingFW.log(10000, "LastEmailLine",
		    "Last line: [" + CommonUtils.joinBytes(lastLine, ",") + "]");
	}

	try {
	    // Example: data "Hi\r\n.x\r\n" (8 bytes) writes "Hi\r\n", "..x\r\n" and ".\r\n", and
	    // returns 12.
	    if (lastRealLineEndedInCRLF) {
		//the last line already ends in CRLF, so only the terminating '.' line is needed
		outStream.write(ONE_DOT_CRLF);
		bytesWritten += 3;
	    } else {
		//otherwise end the last line first, then add the terminating '.' line
		outStream.write(sepereationLine);
		bytesWritten += 5;
	    }
	} catch (IOException ioe) {
	}
	return bytesWritten;
    }

    public final String getHeaderText() {
	int pos = findHeaderEnd();
	// Decodes the header including its blank line with the charset named by this property. An
	// unknown name makes Charset.forName throw. Returns "" when no header end is found.
	String encoding = System.getProperty("xeams.default.email.charset", "UTF-8");
	String headers = null;
	headers = new String(this.data, 0, pos, Charset.forName(encoding));
	return headers;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Reads a single line from the given ByteArrayInputStream and returns it.
     * A line ending in a bare LF is returned with CRLF. Returns null when
     * nothing is left to read.
     *
     * @param byteStream
     *
     * @return
     */
    private byte[] readLine(ByteArrayInputStream byteStream) {
	int c = 0;
	int totalRead = 0;
	byte result[] = null;
	boolean cr = false;

	ByteArrayOutputStream innerByteStream = new ByteArrayOutputStream();
	// A bare LF is returned as CRLF. A CR followed by another byte ends the line at the CR, and an
	// error is logged.
	while ((c = byteStream.read()) != -1) {
	    totalRead++;
	    if (c == '\r') {
		cr = true;
		innerByteStream.write(c);
		byteStream.mark(0);
	    } else if (c == '\n') {
		if (!cr) {
		    innerByteStream.write('\r');
		}
		innerByteStream.write(c);
		result = innerByteStream.toByteArray();
		return result;
	    } else {
		if (cr == true) {
		    //if the last character was \r (which is not included is current
		    //read character then, we assume the line ends there)
		    LoggingFW.log(40000, this, "Expected bytes were CRLF but another character found after CR");
		    byteStream.reset();
		    result = innerByteStream.toByteArray();
		    return result;
		}
		innerByteStream.write(c);
	    }
	}

	//if total read > 0 then we have something in the array ootherwise
	//we have nothing
	if (totalRead == 0) {
	    // null is returned only when the stream was already exhausted. A final line without an
	    // ending is returned as read.
	    result = null;
	} else {
	    result = innerByteStream.toByteArray(); //this is what we have so far
	}

	return result;

    }

    /**
     * This method removes all headers with the name header from the message.
     * Anything from the colon on is ignored.
     *
     * @param header The header to remove e.g Content-type: , Subject:  etc
     */
    public final boolean removeHeader(String header) {
	if (header.length() == 0)
	    return false;

	int colon = 0;
	// Anything from the colon on is dropped, e.g. "Subject: x" becomes "Subject".
	if ((colon = header.indexOf(':')) >= 0) {
	    header = header.substring(0, colon);
	}

	//get the headers within this object
	String headersInThisObject = getHeaderText();

	try {
	    InternetHeaders headers = new InternetHeaders(CommonUtils.toInputStream(headersInThisObject));
	    if (headers.getHeader(header) == null) {
		//nothing to do then
		return false;
	    }

	    //remove this header
	    headers.removeHeader(header);

	    //now get all lines and assemble them
	    Enumeration<String> enumm = headers.getAllHeaderLines();

	    // The remaining header lines are rebuilt with CRLF each. appendHeader trims them and adds
	    // the blank line, then keeps the old body.
	    StringBuffer sb = new StringBuffer();
	    while (enumm.hasMoreElements()) {
		sb.append(enumm.nextElement()).append("\r\n");
	    }

	    appendHeader(sb.toString());
	    return true;

	} catch (MessagingException me) {
	    LoggingFW.log(40000, this, "Unable to remove header "
		    + header + ". " + me.getMessage());
	}
        return false;
    }
}
