package org.jvnet.mimepull;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public final class BoundaryParser {

    /**
     * Reads header lines up to the first blank line, 5000 at most, in the platform charset.
     * Returns the Content-Type boundary, or "" when it is absent or the headers do not parse. Any
     * other error is rethrown unchecked, unchanged.
     */
    public final String getBoundary(File file) {
        InputStreamReader ir = null;
        String headers = "";
        String boundary = "";
        try {
            ir = new InputStreamReader(new FileInputStream(file));
            int cnt = 0;
            LineNumberReader br = new LineNumberReader(ir);
            String line;
            StringBuffer buf = new StringBuffer(1024);
            while (cnt < 5000 && (line = br.readLine()) != null) {
                if (line.trim().length() == 0) {
                    break;
                }
                // Rejoins the lines with CRLF so InternetHeaders can parse them as a header block.
                buf.append(line).append("\r\n");
                cnt++;
            }
            ir.close();
            headers = buf.toString();
            try {
                InternetHeaders mh = new InternetHeaders(
                    com.velronia.commons.util.CommonUtils.toInputStream(headers));
                // The "|" delimiter joins repeated Content-Type headers into a single string.
                String contentType = mh.getHeader("Content-Type", "|");
                if (contentType != null) {
                    boundary = extractParameter("boundary", contentType);
                }
            } catch (MessagingException ex) {
                // Ignore this exception and just log the error
                LoggingFW.log(10000, this, "Unable to parse headers for: " + file.getAbsolutePath());
            }
        } catch (Throwable e) {
            // sneakyThrow never returns. The throw only lets this path end without a return value.
            throw sneakyThrow(e);
        }
        return boundary;
    }

    /**
     * s is matched against the lowercased s1, so s must be lowercase. The value starts after the
     * '=' that follows s; a quoted value ends at the next quote, an unquoted one at ';', '|' or white
     * space. For example, boundary="abc" and boundary=abc; x="y" give abc.
     */
    public static String extractParameter(String s, String s1) {
        // quickly get out, if the parameter is not there
        if (s1.toLowerCase().indexOf(s) == -1) {
            return "";
        }
        int p1 = s1.indexOf('=', s1.toLowerCase().indexOf(s));
        if (p1 == -1) {
            return "";
        }
        if (!s1.startsWith("\"", p1 + 1)) {
            return s1.substring(p1 + 1).split("[;|\\s]", 2)[0];
        }
        p1++;
        int p2 = s1.indexOf('"', p1 + 1);
        if (p2 == -1) {
            return s1.substring(p1 + 1);// end quote is missing
        }
        if (p2 > p1 + 1) {
            return s1.substring(p1 + 1, p2);
        }
        // Empty quotes give "".
        return "";
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
