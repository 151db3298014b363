/*
 * Receives mail from an embedded SMTP server and serves as that server's callback for login, relay
 * checks and logging, then forwards each message to its recipients. messageReceived hands the
 * stored message file to a MessageTask thread, which calls processMessage. Small messages are
 * delivered unchanged. Larger ones have each named attachment saved to a per-message folder, and
 * the message is rewritten with those parts replaced by an HTML page holding a public download
 * link. Delivery prepends Received and marker headers and drops messages that already carry the
 * marker, so relayed mail cannot loop.
 */
package com.velronia.wefmanager.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Coder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.net.smtp.server.SmtpCallback;
import com.velronia.commons.util.net.smtp.server.SmtpHandler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.MailFolders;
import com.velronia.wefmanager.util.PublicLinkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MailDateFormat;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public final class InboundSmtpHandler implements SmtpHandler, SmtpCallback {

    /**
     * Single shared handler, created on the first getInstance call.
     */
    private static InboundSmtpHandler instance = null;
    private static String hostName;
    static {
        try {
            // Resolved once at class load and used as the receiving host in the Received header;
            // if the local name cannot be resolved, localhost is used instead.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }
    }

    private static final String LINE_FEED = CommonUtils.toCharString(10);
    private com.velronia.commons.util.net.smtp.server.SmtpServer server = new com.velronia.commons.util.net.smtp.server.SmtpServer();

    public static InboundSmtpHandler getInstance() {
        // Only the first call runs SmtpStartup.initialize and registers the handler with the
        // registry; later calls return the same object.
        if (instance == null) {
            instance = new InboundSmtpHandler();
            SmtpStartup.initialize();
            com.velronia.commons.util.net.smtp.server.SmtpHandlerRegistry.getInstance().register(instance);
        }

        return instance;
    }

    /**
     * Creates an instance of the InboundSmtpHandler class
     */
    private InboundSmtpHandler() {
        super();
    }


    /**
     * A utility routine that authenticates a user to the system.
     *
     * @param userId user id
     * @param password password
     * @return true if user is authenticated, false otherwise.
     */
    @Override
    public final boolean authenticate(String userId, String password) {
        // Any positive result from checkUser counts as authenticated; zero or a negative value
        // rejects the login.
        if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userId, password, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Expiration time
     *
     * @return the expiration time of the embedded public links created while processing
     *         email messages received on the inbound SMTP server.
     */
    private static long expirationTime() {
        // Adds the configured number of days, 7 by default, in milliseconds: 7 × 86,400,000 =
        // 604,800,000 ms after now. processMessage also uses this value as the folder name for a
        // message's saved attachments.
        return System.currentTimeMillis() + AppConfig.getInstance().getLongValue("expDate4SmtpLink", 7) * (60l * 60l * 24l * 1000l);
    }


    /**
     * Decodes a base 64 encoded file in place.
     *
     * @param f File to decode
     * @throws IOException in case of errors.
     */
    private void encodeBase64File(File f) throws IOException {

        // Read the existing file
        FileReader fileReader = new FileReader(f);
        // Each line is decoded on its own and its bytes appended, so every line must hold whole
        // four-character Base64 groups, as line-wrapped MIME content does.
        LineNumberReader reader = new LineNumberReader(fileReader);

        // Temporarily store the file
        File tmpFile = File.createTempFile("base64", null, f.getAbsoluteFile().getParentFile());
        // The temporary file is created in the same folder as the original so that the rename
        // below puts the decoded data at the original path.
        FileOutputStream out = new FileOutputStream(tmpFile);
        String line;
        while ((line = reader.readLine()) != null) {
            out.write(Base64Coder.decode(line.toCharArray()));
        }
        out.close();
        fileReader.close();

        // Replace the original file
        if (!f.delete()) {
            // A failed delete or rename is only logged and the method returns normally, which can
            // leave the encoded original or the decoded temporary file on disk.
            LoggingFW.log(40000, this, "Unable to delete original BASE64 file. " + f.getAbsolutePath());
        }

        if (!tmpFile.renameTo(f)) {
            LoggingFW.log(40000, this, "Unable to rename " + tmpFile.getAbsolutePath() + " to " + f.getAbsolutePath());
        }
    }

    /**
     * Builds the email message to send to a new recipient by storing attachments
     * in the file system and replacing the attachment with a URL link.
     *
     * @param attachments list of attachmanets
     * @param recipient Recipient of the messages
     * @param expFrom EXP (external participant) who originated the export
     * @param folderPath folder to public link
     * @return HTML text content, or an empty string if there are no attachments.
     */
    public final String buildAttachmentMessage(List attachments, String recipient, String expFrom, String folderPath) {
        // Null or empty input returns an empty string without creating a public link.
        if (attachments == null || attachments.size() == 0) {
            return "";
        }

        AttachmentResult result = new AttachmentResult();
        result.attachments.addAll(attachments);

        File sampleFile = (File) attachments.get(0);
        // All attachments are taken to share the first file's parent folder, because the public
        // link is built from that one folder plus each file's bare name.
        File targetFolder = sampleFile.getParentFile();
        long expDate = expirationTime();

        return buildHtmlPage(result, targetFolder, expDate, recipient, expFrom, folderPath);
    }

    /**
     * A utility routine to build an HTML page that will given to the
     * original recipient of the message. The HTML page has links to the
     * downloaded files.
     *
     * @param result result of the extraction and detaching operation
     * @param targetFolder the folder where the file shall be placed
     * @param expDate expiration date of the linked file
     * @param newRecipient recipient of the message
     * @param expFrom EXP (external participant)
     * @param folderPath virtual folder path on which this public link has been created.
     * @return HTML text content
     */
    private String buildHtmlPage(AttachmentResult result, File targetFolder, long expDate, String newRecipient, String expFrom, String folderPath) {

        String template = null;

        // Read the HTML template
        File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), "OBHtmlTemplate.htm");
        // A missing or unreadable template leaves template null and falls through to the built-in
        // default below.
        if (templateFile.exists()) {
            try {
                template = CommonUtils.readFile(templateFile);
            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage());
            }
        }

        if (template == null || template.trim().length() == 0) {
            // Default value
            template = "<html>" +
            "<body>" +
            "<h3>Attachments</h3>" +
            "These files are available for download until ##ExpDate##" +
            "<br><br>" +
            "<a href=\"##PBLinkUrl##\">##FileList##</a>" +
            "</body>" +
            "</html>";

            // The default is written back to the config folder, so later calls find the file and
            // read it from disk.
            CommonUtils.writeFile(templateFile, template);
        }

        // Now build the public link
        String pbUrl = buildPublicLink(result, targetFolder, expDate, newRecipient, expFrom, folderPath);

        // Variables that can be used
        Hashtable varTable = new Hashtable();
        // Placeholders appear as ##Name## in the template; a failed link leaves PBLinkUrl empty
        // rather than stopping the page.
        varTable.put("PBLinkUrl",   pbUrl);
        // A leading <li> plus <li> between names makes each file its own list item; for example,
        // a.pdf and b.doc give <li>a.pdf<li>b.doc.
        varTable.put("FileList",    "<li>" + CommonUtils.join(result.getFileNames(), "<li>"));
        varTable.put("ExpDate",     CommonUtils.formatDate(expDate));

        // Build the template
        String msg = CommonUtils.replaceVariables(template, varTable, "##");
        return msg;

    }

    /**
     * A utility routine.
     * <P>
     * Creates a public link.
     *
     * @param result result of the extraction and detaching operation
     * @param targetFolder the folder where the file shall be placed
     * @param expDate expiration date of the linked file
     * @param newRecipient recipient of the message
     * @param expFrom EXP who create this public link
     * @param folderPath folder to which this public link point to.
     * @return URL string to the public link, or an empty string on error
     */
    private String buildPublicLink(AttachmentResult result, File targetFolder, long expDate, String newRecipient, String expFrom, String folderPath) {

        // Only bare names go to the link manager, with the folder passed separately as an absolute
        // path, so each file must sit directly in targetFolder.
        String fileNames[] = new String[result.attachments.size()];
        for(int i=0 ; i<result.attachments.size() ; i++) {
            fileNames[i] = ((File)result.attachments.get(i)).getName();
        }

        // Create the public link
        try {
            String pbUrl = PublicLinkManager.getInstance().createPublicLink(expFrom, targetFolder.getAbsolutePath(), fileNames, false, true, expDate, newRecipient, folderPath, false);
            return pbUrl;

        } catch (VelroniaException e1) {
            // The exception is logged and turned into an empty URL, so the message is still
            // delivered, only with an empty link in the page.
            LoggingFW.log(40000, this, e1.getMessage(), e1);
            return "";
        }
    }

    /**
     * A utility routine.
     * <P>
     * Extracts all the attachment in the file system an returns the result of the operation.
     *
     * @param msg Message file
     * @param targetFolder the folder where the file shall be placed
     * @param expDate expiration date of the linked file
     * @param newRecipient recipient of the message
     * @return result of the extraction and detaching operation.
     */
    private AttachmentResult extractAttachments(File msg, File targetFolder, long expDate, String newRecipient) {
        AttachmentResult result = new AttachmentResult();
        try {
            if(!msg.exists()) {
                // Ignore for now.
                result.state = AttachmentResult.ERROR_FILE_MISSING;
                return result;
            }

            // Find the boundary
            org.jvnet.mimepull.a s = new org.jvnet.mimepull.a();
            // A null or empty value here counts as no boundary, so a message that is not multipart
            // stops with ERROR_NO_BOUNDARY and processMessage delivers it unchanged.
            String boundary = s.a(msg);
            if (boundary == null || boundary.length() == 0) {
                result.state = AttachmentResult.ERROR_NO_BOUNDARY;
                return result;
            }

            InputStream in = new FileInputStream(msg);
            MIMEMessage mp = new MIMEMessage(in, boundary);
            List attachments = mp.a();
            if (attachments == null || attachments.size() == 0) {
                result.state = AttachmentResult.ERROR_NO_ATTACHNMENT;
                return result;
            }
            // One flag per MIME part, in part order: 1 keeps the part when the message is
            // rewritten, 0 drops it. rewriteMessage matches these indexes to the boundary lines it
            // counts.
            int[] removeAttachmentFlags = new int[attachments.size()];
            for(int i=0 ; i<attachments.size() ; i++) {
                // By default, do not remove any of the attachments, modify the list
                //  below once we decided which one to remove.
                removeAttachmentFlags[i] = 1;

                // Name the attachments
                String fileName = getFileName((MIMEPart)attachments.get(i));

                // Read transfer encoding
                List encodings = ((MIMEPart)attachments.get(i)).getHeader("Content-Transfer-Encoding");
                String encoding = null;
                if (encodings != null && encodings.size() > 0) {
                    encoding = (String) encodings.get(0);
                }

                // A part is saved only if it has a usable file name that resolves directly inside
                // targetFolder; any other part stays in the message untouched.
                if (fileName != null && fileName.length() > 0 && isInsideFolder(targetFolder, new File(targetFolder, fileName))) {
                    // This is an attachment. Save attachment and go to next one.
                    File tempFile = new File(targetFolder, fileName);
                    ((MIMEPart)attachments.get(i)).moveTo(tempFile);
                    ((MIMEPart)attachments.get(i)).a();

                    // If the attachment was encoded in Base64 format, we need to decode
                    // it to avoid a double encoding.
                    if (encoding != null && encoding.equalsIgnoreCase("base64")) {
                        encodeBase64File(tempFile);
                    }

                    // Saved files are added in part order, and one saved part is enough to make
                    // the message be rewritten.
                    removeAttachmentFlags[i] = 0;
                    result.modified = true;
                    result.attachments.add(tempFile);
                } else {
                    // This is not an attachment. Do not alter it.
                    ((MIMEPart)attachments.get(i)).a();
                }
            }

            in.close();

            // modified is true only if at least one part was saved; otherwise
            // ERROR_NO_ATTACHNMENT_REMOVED makes processMessage deliver the original.
            if (result.modified) {
                // Need to change the mail message file
                // Would need second temporary file
                result.modifiedFile = rewriteMessage(msg, removeAttachmentFlags, boundary, result, targetFolder, expDate, newRecipient);
                result.state = AttachmentResult.ATTACHMENT_REMOVED;
                return result;
            } else {
                result.state = AttachmentResult.ERROR_NO_ATTACHNMENT_REMOVED;
                return result;
            }
        } catch (Exception e) {
            // Any failure ends with ERROR_EXCEPTION, including one after some parts were saved.
            // modified may then be true while modifiedFile stays null, a case processMessage
            // checks for.
            LoggingFW.log(40000, this, e.getMessage());
            result.state = AttachmentResult.ERROR_EXCEPTION;
        }

        return result;
    }

    /**
     * Logs the message using the ERROR level.
     *
     * @param message message to log.
     */
    @Override
    public final void logError(String message) {
        LoggingFW.log(40000, this, message);
    }

    /**
     * Extracts the file name from the mime part attachment.
     *
     * @param part mime part
     * @return name of the file.
     */
    private static String getFileName(MIMEPart part) {
        // If there is a filename, specified use that as the name of attachment.
        List disposition = part.getHeader("Content-Disposition");
        // A part without a Content-Disposition header is not treated as an attachment.
        if (disposition == null) {
            return null;
        }

        org.jvnet.mimepull.a h = new org.jvnet.mimepull.a();
        String str = null;
        for (int j = 0; j < disposition.size(); j++) {
            // The value returned for each Content-Disposition header is checked in order, and the
            // first one that survives the cleanup below is used.
            str = org.jvnet.mimepull.a.a("filename", (String) disposition.get(j));
            if (str.length() > 0) {
                // Everything up to the last forward or back slash is cut off, so
                // docs\sub/report.pdf becomes report.pdf, and a name ending in a slash becomes
                // empty.
                str = str.substring(Math.max(str.lastIndexOf('/'), str.lastIndexOf('\\')) + 1);
                // Empty, . and .. are rejected so the name cannot point at the target folder
                // itself or at its parent.
                if (str.length() > 0 && !str.equals(".") && !str.equals("..")) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Checks whether a file lies directly within the given folder.
     *
     * @param folder folder
     * @param file file to check
     * @return true if the file is located directly in the folder
     * @throws IOException in case of I/O error.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve .. and symbolic links before the comparison, so a file that
        // would land in a subfolder or outside the folder returns false.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(folder.getCanonicalFile());
    }

    /**
     * Adds the received headers to the message and hands it over for
     * delivery to each of the recipients.
     *
     * @param inMsg Message file to deliver
     * @param from Sender of the message
     * @param laiUserId ID of the user who sent this email; blank if none.
     * @param toLst Recipient of the message
     */
    private void deliverMessage(File inMsg, String from, String laiUserId, List toLst) {
        com.velronia.commons.net.mail.MailMessage msg;
        try {
            // If the message file cannot be read, the error is logged and nothing is delivered.
            msg = new com.velronia.commons.net.mail.MailMessage(inMsg);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return;
        }

        String hdrStr = msg.getHeader();
        if (hdrStr == null || hdrStr.trim().length() == 0) {
            LoggingFW.log(20000, this, "Received a blank message from " + from);
            return;
        }
        // Every delivered message gets the X-SYNAMAN header built below, so a message already
        // carrying it has passed through here before and is dropped to stop a delivery loop.
        if (hdrStr.indexOf(synamanHeader().trim()) >= 0) {
            LoggingFW.log(30000, this, "Message received from: " + from + " can create an infinite loop. Header: " + hdrStr);
            return;
        }
        String hdr = "";
        // A blank laiUserId means the mail did not come from a logged-in user, and only then is
        // the X-SMNDR header added.
        boolean isNotUserReply = laiUserId == null || laiUserId.trim().length() == 0; // Reply to external participants

        String rcvdFrom = from;
        String localAddr = hostName;
        String hdr2 = new MailDateFormat().format(new Date(System.currentTimeMillis()));
        if(isNotUserReply) {
            hdr = "X-SMNDR: true\r\n";
        }
        // The new headers go in front of the existing ones in this order: Received, X-SYNAMAN,
        // then X-SMNDR when present. Each ends in CRLF so the joined header block stays
        // line-separated.
        hdr = "Received: from [(" + rcvdFrom + ")] by " + localAddr + " with FileRelay embedded SMTP; " + hdr2 + "\r\n" + synamanHeader() + hdr;

        // Add the updated header back to the message
        msg.setHeader(hdr + hdrStr);

        String toAddr;
        // The same header-updated message object is delivered once per recipient address.
        for (int i = 0; i < toLst.size(); i++) {
            toAddr = (String) toLst.get(i);
            MessageDelivery.getInstance().deliver(msg, toAddr);
        }
    }

    /**
     * A utility routine
     *
     * @return header string.
     */
    private static String synamanHeader() {
        return "X-SYNAMAN: \r\n";
    }

    /**
     * Minimum number of bytes in the email
     *
     * @return a value in bytes
     */
    public static long minEmailSize() {
        // Minimum email body size
        String smtmAstr = AppConfig.getInstance().getStringValue("minEmailSizeForSmtp", "5mb");
        long smtpSize = CommonUtils.parseSize(smtmAstr);
        // A negative parse result falls back to 5 × 1024 × 1024 = 5,242,880 bytes.
        if (smtpSize < 0) {
            smtpSize = 5 * 1024 * 1024; // Fall back to 5 MB
        }

        return smtpSize;
    }

    /**
     * Called when a message has been received; processes it in a separate thread.
     */
    @Override
    public final String messageReceived(String from, String laiId, List toAddrsLst, byte[] data) {
        // The data bytes hold the path of the file where the SMTP server stored the message, not
        // the message content.
        File inMsg = new File(new String(data));

        // The recipient list is copied so the worker thread does not share the caller's list.
        List rcpList = new ArrayList(toAddrsLst.size());
        rcpList.addAll(toAddrsLst);

        LoggingFW.log(10000, this, "Received an email. Size: " + inMsg.length() + " (" + CommonUtils.formatSize(inMsg.length()));
        MessageTask task = new MessageTask(this, from, laiId, rcpList, inMsg);
        new Thread(task).start();
        // Returns null at once, before processing. Failures in processMessage are logged there,
        // and the text it returns is discarded by MessageTask.
        return null;
    }

    /**
     * Messages processing routine
     *
     * @param from sender of the message
     * @param laiId user ID in case this message is being sent from a user.
     * @param rcpLst recipient of the message
     * @param inMsg file that contains the message.
     */
    String processMessage(String from, String laiId, List rcpLst, File inMsg) {
        if(inMsg.exists()) {
            // Messages under minEmailSize bytes are delivered as received, and larger ones have
            // their attachments split off; with the 5 MB default, a 6,000,000-byte message is
            // split.
            if(inMsg.length() < minEmailSize()) {
                deliverMessage(inMsg, from, laiId, rcpLst);
            } else {
                // Need to store attachments separately
                long expDate = expirationTime();
                // Each large message gets a folder named after its expiration time in
                // milliseconds, under mail folder 1, which keeps its attachments apart from those
                // of other messages.
                File targetFolder = new File(MailFolders.getInstance().getFolderPath(1) +
                        CommonUtils.FILE_SEPARATOR + expDate + CommonUtils.FILE_SEPARATOR);

                // Create the folder
                targetFolder.mkdirs();
                MailFolders.getInstance().createFolder(1);

                // Extract attachments (if any).
                AttachmentResult result = getInstance().extractAttachments(inMsg, targetFolder, expDate, from);

                // The original is delivered when nothing was saved, and also when extraction
                // failed after saving parts, which leaves modifiedFile null.
                if (!result.modified || result.modifiedFile == null) {
                    deliverMessage(inMsg, from, laiId, rcpLst);
                } else {
                    // Deliver the messages
                    deliverMessage(result.modifiedFile, from, laiId, rcpLst);
                    // Remove temp file
                    result.modifiedFile.delete();
                }
            }
            // record to the log file
            LoggingFW.log(10000, this, "Removing message file " + inMsg.getName() + ", Length: " + inMsg.length());

            // The stored message file is deleted on every path where it exists, whether it was
            // delivered as is or replaced by a rewritten copy.
            inMsg.delete();
        } else {
            LoggingFW.log(40000, this, "File saved by SMTP server does not exist. " + inMsg.getAbsolutePath());
            return "Internal server error";
        }
        return null;
    }

    /**
     * Relay check.
     *
     * @return null if relaying is allowed, an error message otherwise.
     */
    @Override
    public final String checkRelay(String clientIP) {
        // With the open-relay option on, every client may relay; otherwise any non-blank client IP
        // is accepted and only a null or blank one gets the denial text.
        if (AppConfig.getInstance().getBooleanValue("inboundSmtpIsOpenRelay")) {
            return null; // This mail server is an open relay.
        }

        if(clientIP != null && clientIP.trim().length() != 0) {
            return null;
        }

        return "Relaying denied";
    }

    @Override
    public final void logMessage(String arg0) {
        LoggingFW.log(10000, "IN_BOUND_SMTP", arg0);
    }

    /**
     * When the original message had an attachment which was replaced with a
     * public link, this routine removed the attachments and stores in a new
     * file.
     *
     * @param originalFile original file - complete message
     * @param removeAttachmentFlags 0 means remove the attachment at corresponding position
     * @param boundary boundary
     * @param result attachment result
     * @param targetFolder folder where the attachments have been stored
     * @param expDate expiration date to be used.
     * @param newRecipient recipient of the message
     * @return file that contains the modified message.
     * @throws IOException in case of I/O error.
     */
    private File rewriteMessage(File originalFile, int removeAttachmentFlags[], String boundary, AttachmentResult result,
            File targetFolder, long expDate, String newRecipient) throws IOException {

        // Copies the message line by line but skips each part whose flag is 0, from its opening
        // boundary line up to the next boundary. Lines before the first boundary (counter -1) and
        // parts beyond the flag array are always copied; for example, flags [1,0,1] keep parts 0
        // and 2 and drop part 1.
        FileReader fileReader = new FileReader(originalFile);
        LineNumberReader reader = new LineNumberReader(fileReader);

        // Temporarily store the file
        File tmpFile = File.createTempFile("modi", null);
        // The copy goes to the system temp folder and is marked deleteOnExit below; processMessage
        // also deletes it after delivery.
        FileOutputStream out = new FileOutputStream(tmpFile);

        String line;
        int attachCounter = -1;
        String lf = "\r\n";

        boolean copyMessage = true;
        while ((line = reader.readLine()) != null) {
            // Reading stops at the closing boundary, so any text after it is dropped.
            if (line.equals("--" + boundary + "--")) {
                break; // the closing boundary is written after the public link
            }
            if (line.equals("--" + boundary)) {
                // New boundary has been found
                attachCounter++;
                copyMessage = true;
                if (attachCounter < removeAttachmentFlags.length) {
                    if (removeAttachmentFlags[attachCounter] == 0) {
                        copyMessage = false;
                    } else {
                        copyMessage = true;
                    }
                } else {
                    // Keep copying by default
                }
            }

            if (copyMessage) {
                // Every copied line gets a CRLF ending whatever it had before, and is encoded with
                // the platform default charset.
                out.write(line.getBytes());
                out.write(lf.getBytes());
            }
        }

        // Write the public link
        String page = buildHtmlPage(result, targetFolder, expDate, newRecipient, "tmp4smtp$", "N.U.R");
        // The HTML page is appended as one extra inline part after the kept parts, followed by the
        // closing boundary. The fixed creator and folder strings are passed to the link manager
        // unchanged.
        out.write(("--" + boundary + lf + "Content-Type: text/html;" + lf + "Content-Disposition: inline;" + lf + lf + page + lf).getBytes());
        out.write(("\r\n--" + boundary + "--" + lf).getBytes());

        // Close wrters/readers
        reader.close();
        out.close();

        // register for deletion
        tmpFile.deleteOnExit();
        return tmpFile;
    }

    @Override
    public final void logTrace(String arg0) {
        LoggingFW.log(10000, "IN_BOUND_SMTP", arg0);
    }

    // ================================================================================================================================
    // Methods related to controlling the server
    // ================================================================================================================================

    /**
     * Start the inbound SMTP server.
     */
    public final void startServer() {
        String mailIP, bindIP;
        int imPort = -1;

        // Load configuration
        imPort = (int) AppConfig.getInstance().getLongValue("inboundSmtpPort", -1);
        // A port of zero or less, including the -1 default when unset, leaves the server stopped.
        if (imPort > 0) {
            // Get the mailIP and bindIP
            bindIP = null;
            mailIP = AppConfig.getInstance().getStringValue("inboundSmtpBindingIP");
            // A blank binding IP passes null to start.
            if (mailIP.trim().length() != 0) {
                bindIP = mailIP;
            }

            // Start the inbound SMTP server.
            server.start(imPort, bindIP, this);
        }
    }

    /**
     * Stop the inbound SMTP server if it is running.
     */
    public final void stopServer() {
        // Calls stop on the server object whether or not startServer ever started it.
        server.stop();
    }

}
