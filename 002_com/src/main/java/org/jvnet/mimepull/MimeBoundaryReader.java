package org.jvnet.mimepull;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public final class MimeBoundaryReader {

	private boolean noContentType = false;

	/**
	 * Reads until the first blank line, EOF or 5000 lines, rejoined with CRLF, using the platform
	 * default charset. Closing the reader also closes the given stream.
	 */
	private static String readHeaderBlock(InputStream is) throws IOException {
		final InputStreamReader isr;
		isr = new InputStreamReader(is);

        final LineNumberReader lnr = new LineNumberReader(isr);
        String line;
        final StringBuffer sb = new StringBuffer(1024);
        int i = 0;
        while ((i++ < 5000) && ((line = lnr.readLine()) != null) && (line.trim().length() != 0)) {
            sb.append(line).append("\r\n");
        }
        isr.close();

        return sb.toString();
	}
	
	/**
	 * Dig out boundary from the specified file.
	 * @param file
	 * @return Will return an empty string if boundary does not exist in content-type
	 */
	public final String getBoundary(File file)  {
		
		try {
			final FileInputStream fis2 = new FileInputStream(file);
			try {
				final FileInputStream fis = new FileInputStream(file);
				final String s = readHeaderBlock(fis);
				final InternetHeaders ih = new InternetHeaders(CommonUtils.toInputStream(s));
				// Repeated Content-Type headers are joined with "|".
				final String ct = ih.getHeader("Content-Type", "|");
				if (ct == null) {
					// Once set, this stays true for later calls on this instance.
					noContentType = true;
				} else {
					int i1;
					if ((i1 = ct.toLowerCase().indexOf("boundary")) != -1) {
						int start;
						// The value starts after the '=' following "boundary". A quoted value ends at
						// the next quote; an unquoted one ends at ';', '|' or whitespace.
						// boundary="abc" and boundary=abc both give abc, and boundary="" gives "".
						if ((start = ct.indexOf('=', i1)) != -1) {
							while ((start + 1 < ct.length()) && Character.isWhitespace(ct.charAt(start + 1))) {
								start++;
							}
							int i2;
							
							if ((start + 1 < ct.length()) && (ct.charAt(start + 1) == '\"')) {
								start++;
								if ((i2 = ct.indexOf('\"', start + 1)) == -1) { 
									return ct.substring(start + 1);
								} else if(i2 > start+1) {
									return ct.substring(start + 1,i2);
								}
							} else {
								i2 = start + 1;
								while ((i2 < ct.length()) && (ct.charAt(i2) != ';') && (ct.charAt(i2) != '|')
										&& !Character.isWhitespace(ct.charAt(i2))) {
									i2++;
								}
								return ct.substring(start + 1, i2);
							}
						}
					}
				}
				
				return "";
			} catch (MessagingException ex) {
				LoggingFW.log(10000, this, "Unable to parse headers for: " + file.getAbsolutePath());
				return "";
			} finally {
				fis2.close();
			}
		} catch (Throwable t) {
			// Checked exceptions such as a missing file escape undeclared.
			throw sneakyThrow(t);
		}
	
	}

	public final boolean hasNoContentType() {
		return this.noContentType;
	}

	/** Rethrows the given throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
