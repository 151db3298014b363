/*
 * Groups a mimepull MIME part with its content type, content ID, consumed flag and file reference.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public final class MimeBodyHolder {
    MIMEPart dataSource;

    String contentType;

    String contentId = null;

    boolean consumed = false;

    /**
     * Could be null
     */
    FileRef attachment = null;
}
