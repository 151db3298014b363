/*
 * Records the outcome of pulling attachments out of a stored mail message: a state code from the
 * constants below, whether the message was changed, the rewritten message file and the saved
 * attachment files. InboundSmtpHandler sets the fields directly while extracting, then reads the
 * file list to name files in its HTML link page; toString reports the same fields as
 * CRLF-separated text.
 */
package com.velronia.wefmanager.smtp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Class that represents the result of the attachment detachment operation */
final class AttachmentResult {

    /**
     * State codes; the state field starts at 0, which matches none of them, until an extraction
     * path sets one.
     */
    public static final int ATTACHMENT_REMOVED = 5;
    public static final int ERROR_EXCEPTION = 4;
    public static final int ERROR_NO_ATTACHNMENT = 3;
    public static final int ERROR_NO_BOUNDARY = 2;
    public static final int ERROR_FILE_MISSING = 1;
    public static final int ERROR_NO_ATTACHNMENT_REMOVED = 6;

    /** True if the message has been modified, false other wise. */
    boolean modified = false;

    /** Current state of the attachment operation */
    int state = 0;

    /** Modified file */
    File modifiedFile = null;

    /** List of the attachments */
    List attachments = new ArrayList(10);

    /**
     * Creates an instance of the AttachmentResult class
     */
    AttachmentResult() {
        super();
    }

    /**
     * Returns the list of file names of all the attachments.
     *
     * @return list list of file names of all the attachments.
     */
    public final List getFileNames() {
        // Returns bare names in list order, so a saved file /x/y/report.pdf gives report.pdf;
        // every element must be a File or the cast fails.
        List out = new ArrayList();
        if (attachments != null) {
            for(int i=0 ; i<attachments.size() ; i++) {
                out.add(((File) attachments.get(i)).getName());
            }
        }

        return out;
    }

    @Override
    public final String toString() {
        String lf = "\r\n";
        StringBuffer sb = new StringBuffer();
        if (modified) {
            // A modified result with another state, such as ERROR_EXCEPTION after some parts were
            // saved, is reported as an error code instead of a file list.
            if (state == AttachmentResult.ATTACHMENT_REMOVED) {
                sb.append("Modified file: ").append(modifiedFile.getAbsolutePath()).append(lf);
                for(int i=0 ; i<attachments.size() ; i++) {
                    sb.append("    Detached file: ").append(((File) attachments.get(i)).getAbsolutePath()).append(lf);
                }
            } else {
                sb.append("Error - state: ").append(state);
            }
        } else {
            sb.append("File has not been modified");
        }

        return sb.toString();
    }
}
