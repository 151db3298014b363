/*
 * Receives mail from the embedded SMTP listeners, moves large attachments into a storage folder,
 * and forwards the slimmed message with a footer linking to the stored files. acceptMessage hands
 * each saved message file to a background task that calls processReceivedFile. That method
 * delivers small messages unchanged, or runs processAttachments and then deliverMessage, applies
 * custom forwarding, and deletes the file. Detachment follows one of two paths chosen by
 * configuration, and both end in buildFooters, which fills the footer templates and registers a
 * public link for the storage directory. The single instance also answers the listeners'
 * authentication, relay and STARTTLS questions; getInstance creates it once, sets up the delivery
 * manager and registers it as the handler.
 */
package com.velronia.wefmanager.filechange;

import com.velronia.commons.ant.AntUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.AuthDelegateCache;
import com.velronia.commons.net.mail.EmailAttachmentParser;
import com.velronia.commons.net.mail.MailPartBuilder;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.utils.Base64Codec;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.server.SmtpHandlerRegistry;
import com.velronia.commons.util.net.smtp.server.SmtpRequestHandler;
import com.velronia.commons.util.net.smtp.server.SmtpServer;
import com.velronia.commons.util.net.smtp.server.SmtpSessionListener;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.MailStoragePaths;
import com.velronia.wefmanager.util.PublicLinkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;
import org.jvnet.mimepull.MimeBoundaryReader;

public final class EmbeddedSmtpServer implements SmtpRequestHandler, SmtpSessionListener {
    /**
     * Created lazily by getInstance. The constructor is private, so every caller shares the same
     * domain list and listener handles.
     */
    private static EmbeddedSmtpServer instance = null;
    private static String hostName;
    /**
     * Sender domains for which checkRelay allows relaying. It is filled only in the constructor,
     * so edits to the file are not seen by the running instance.
     */
    private Set localDomains = new HashSet();
    /**
     * Random ten-character id, fixed for as long as the class stays loaded. It is stamped into
     * every delivered message so deliverMessage can recognise mail this instance has already
     * handled; a restart gives a new id.
     */
    private static final String synamanId = CommonUtils.randomString(10);
    /**
     * Shared log source for code outside this class, such as the error path in FileZipper.
     */
    static final Object logSource = "SynaManSmtpServer";
    /**
     * Listener handles kept so stopListeners can stop exactly those that startListeners created.
     * Each stays null when its port is not configured.
     */
    private SmtpServer inboundServer;
    private SmtpServer inboundServer2;
    private SmtpServer inboundServerSsl;

    /**
     * The instance is created on the first call only. DeliveryManager initialisation and handler
     * registration happen in the same branch, so both run exactly once and later calls just return
     * the same object.
     */
    public static EmbeddedSmtpServer getInstance() {
        if (instance == null) {
            instance = new EmbeddedSmtpServer();
            DeliveryManager.init();
            SmtpHandlerRegistry.getInstance().register(instance);
        }

        return instance;
    }

    static {
        try {
            // Resolved once when the class loads and used in the Received trace header; if the
            // local host name cannot be resolved, localhost is used instead.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException unknownHost) {
            hostName = "localhost";
        }
    }

    private EmbeddedSmtpServer() {
        // Optional list in the configuration folder. A missing file leaves the set empty, so
        // checkRelay never matches a local domain.
        File file = new File(StaticConfig.getInstance().getConfigFolder(), "localDomains.txt");
        if (file.exists()) {
            CommonUtils.loadLines(localDomains, file, true);
        }
    }

    /**
     * Authenticates user and password in the context of the embedded SMTP
     * server. The user is first checked against SynaMan's user database. If
     * that fails and an authentication delegate is configured, it uses
     * {@link AuthDelegateCache} to verify the user name and password.
     * 
     * @param user
     *            User name
     * @param password
     *            Un-encoded password
     * @return Returns true if the user was authenticated successfully. Returns
     *         false otherwise.
     */
    @Override
    public boolean authenticate(String user, String password) {
        // A positive result from checkUser counts as success; zero or below falls through to the
        // delegate.
        boolean authenticated = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(user, password, null) > 0;
        if (!authenticated) {
            // Fall back to the authentication delegate, if one is configured
            String host = AppConfig.getInstance().getStringValue("authDelegateHost", "");
            int port = AppConfig.getInstance().getIntValue("authDelegatePort", 0);
            // The delegate is consulted only when both a host and a positive port are configured.
            // Otherwise a failed local check is final.
            if (!host.isEmpty() && port > 0) {
                authenticated = AuthDelegateCache.getInstance().verifyPassword(user, password);
            }
        }

        return authenticated;
    }

    /**
     * Returns an absolute epoch time, not a duration. With the default of 7 days: now + 86,400,000
     * × 7 = now + 604,800,000 ms. The 24L keeps the multiplication in long.
     */
    private static long getLinkExpiryMillis() {
        // Link expiry, 7 days by default
        int numOfDays = AppConfig.getInstance().getIntValue("expDate4SmtpLink", 7);
        return System.currentTimeMillis() + (24L * 60 * 60 * 1000) * numOfDays;
    }

    /**
     * Replaces a file holding base64 text with its decoded bytes, keeping the same path. Each line
     * is decoded on its own, so the text must break lines only at whole four-character groups, as
     * MIME encoders do. If the delete or the rename fails, this is only logged, and the original
     * or the temp file is left behind.
     */
    private void decodeBase64File(File f) throws IOException {
        FileReader reader = new FileReader(f);
        LineNumberReader lnNumReader = new LineNumberReader(reader);
        // The temp file is created in the same directory so the later rename stays on one file
        // system.
        File decodedFile = File.createTempFile("base64", null, f.getParentFile());
        FileOutputStream fileOutputStream = new FileOutputStream(decodedFile);
        String str;
        while ((str = lnNumReader.readLine()) != null) {
            fileOutputStream.write(Base64Codec.decode(str.toCharArray()));
        }
        fileOutputStream.close();
        reader.close();
        if (!f.delete()) {
            LoggingFW.log(40000, this, new StringBuilder("Unable to delete original BASE64 file. ").append(f.getAbsolutePath()).toString());
        }

        if (!decodedFile.renameTo(f)) {
            LoggingFW.log(40000, this, new StringBuilder("Unable to rename ").append(decodedFile.getAbsolutePath()).append(" to ")
                    .append(f.getAbsolutePath()).toString());
        }
    }

    /**
     * <p>
     * This method builds the HTML and text version of footers that would be
     * attached to the email before delivering it to the destination.
     * </p>
     * <p>
     * For HTML, the footer needs to include a hyperlink to the files that were
     * detached from the email message. It needs to list the files. The expiry
     * date and the actual URL -- see ##ExpDate## ##PBLinkUrl## and
     * ##FileList## -- are replaced with appropriate values. The templates are
     * read from OBHtmlTemplate.htm and OBTextTemplate.htm in the configuration
     * folder; defaults are written there when they are missing or blank.
     * </p>
     * <p>
     * For text version, in addition to the URL, a list of files is also
     * displayed.
     * </p>
     * 
     * @return HTML footer at index 0, text footer at index 1
     */
    private String[] buildFooters(FileChangeResult result, File dir, long expDate, String userName, String originalSender,
            String originalToAddresses) {

        // Both strings start as null so that a failed read falls into the same default path as a
        // missing file.
        String htmlString = null;
        String textString = null;

        // ##ExpDate## --> Expiry date
        // ##PBLinkUrl## --> The URL to the public link
        // ##FileList## --> List of files separated by HTML <li> tags.

        File userDefinedHtmlTemplateFile = new File(StaticConfig.getInstance().getConfigFolder(), "OBHtmlTemplate.htm");
        File userDefinedTextTemplateFile = new File(StaticConfig.getInstance().getConfigFolder(), "OBTextTemplate.htm");

        if (userDefinedHtmlTemplateFile.exists()) {
            try {
                htmlString = CommonUtils.readFile(userDefinedHtmlTemplateFile);
            } catch (IOException ioExcp) {
                LoggingFW.log(40000, this, ioExcp.getMessage());
            }
        }

        // A missing, unreadable or blank template is replaced by the built-in default, which is
        // also written back to the configuration folder so later calls read it from disk. A
        // template that has content is never overwritten.
        if (htmlString == null || htmlString.trim().length() == 0) {
            htmlString = "<h3>" + "Attachments" + "</h3>"
                    + "These files are available for download until ##ExpDate##<br><br><a href=\"##PBLinkUrl##\">##FileList##</a>";

            CommonUtils.writeFile(userDefinedHtmlTemplateFile, htmlString);
        }

        if (userDefinedTextTemplateFile.exists()) {
            try {
                textString = CommonUtils.readFile(userDefinedTextTemplateFile);
            } catch (IOException ioExcp) {
                LoggingFW.log(40000, this, ioExcp.getMessage());
            }
        }

        // The text default uses CRLF line breaks, matching mail line endings.
        if (textString == null || textString.trim().length() == 0) {
            textString = "Copy and paste the following URL into your browser to download attached files. "
                    + "These files will be available for download until ##ExpDate## \r\n\r\n"
                    + "##PBLinkUrl## \r\n\r\n"
                    + "File name(s): \r\n" + "##FileList##";
            CommonUtils.writeFile(userDefinedTextTemplateFile, textString);
        }

        // Create a record of the directory in the public links
        // component
        String urlToLink = createLinkUrl(result, dir, expDate, userName, originalSender, originalToAddresses);
        // One table serves both templates. ExpDate and PBLinkUrl stay the same, and FileList is
        // overwritten between the two replacements.
        Hashtable keyVal = new Hashtable();
        keyVal.put("PBLinkUrl", urlToLink);
        // HTML list: the names are joined by newlines, escaped, and then each newline becomes
        // <li>. For a.pdf and b&c.txt this gives <li>a.pdf<li>b&amp;c.txt. Escaping runs before
        // the newline swap so the inserted tags are not themselves escaped.
        keyVal.put("FileList", new StringBuilder("<li>").append(
                escapeHtml(CommonUtils.join(result.getDetachedFileNames(true), "\n")).replace("\n", "<li>")).toString());
        keyVal.put("ExpDate", CommonUtils.formatDate(expDate));
        htmlString = CommonUtils.replaceTokens(htmlString, keyVal, "##");

        // Text list: each name sits on its own CRLF line with a tab-dash prefix, for example \t-
        // a.pdf\r\n\t- b.txt. No escaping is applied here.
        keyVal.put("FileList", new StringBuilder("\t- ").append(
                CommonUtils.join(result.getDetachedFileNames(true), "\r\n\t- ")).toString());
        textString = CommonUtils.replaceTokens(textString, keyVal, "##");

        return new String[] { htmlString, textString };
    }

    /**
     * Escapes the five HTML-significant characters so file names cannot add markup to the footer.
     * Null yields an empty string. Example: a<b>&c becomes a&lt;b&gt;&amp;c.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a footer for the given attachments which are passed in the
     * attachment list. User name, sender and recipients are used to build the
     * footer.
     */
    public String buildAttachmentFooter(List attachmentList, String userName, String originalSender, String originalToAddresses) {
        // An empty list yields an empty footer and registers no public link.
        if (attachmentList.size() == 0) {
            return "";
        }
        // A fresh result wraps the given files so buildFooters can list them and createLinkUrl can
        // register them.
        FileChangeResult result = new FileChangeResult(this);
        result.detachedFiles.addAll(attachmentList);
        long expDate = getLinkExpiryMillis();
        // The link points at the first file's parent directory, so all attachments are expected to
        // live in that same directory.
        File f = ((File) attachmentList.get(0)).getParentFile();

        // This method returns two strings. First, the HTML version with the
        // file list delimited by HTML <li> tags.
        // Next, the text version with files delimited by \r\n
        String strings[] = buildFooters(result, f, expDate, userName, originalSender, originalToAddresses);
        // Only the HTML footer is returned; the text version is discarded.
        return strings[0];
    }

    /**
     * Registers the storage directory and its detached file names with PublicLinkManager and
     * returns the URL it gives back. A failure is logged and yields an empty string, so the footer
     * still builds but with a blank link.
     */
    private String createLinkUrl(FileChangeResult result, File dir, long expDate, String userName, String originalSender,
            String originalToAddresses) {
        // We need to extract plain file names
        String strArr[] = new String[result.detachedFiles.size()];
        for (int i = 0; i < result.detachedFiles.size(); i++) {
            strArr[i] = ((File) result.detachedFiles.get(i)).getName();
        }

        String link;
        try {
            link = PublicLinkManager.getInstance().createLink(
                    originalSender,
                    dir.getAbsolutePath(),
                    strArr,
                    false,
                    true,
                    expDate,
                    userName,
                    originalToAddresses,
                    "",
                    false);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);

            link = "";
        }

        return link;
    }

    /**
     * Processes the given file and returns the detachment result. After calling
     * this method, check the {@code modified} field of the result to
     * determine if the method actually detached any files from the message. The
     * processing does not throw an exception. If there was an error, the
     * state of the result is set to the error value.
     * 
     * @param f
     *            Raw MIME file to be processed. Detached files are saved in
     *            the output directory.
     * @return Returns an instance of the result class. This class states if
     *         there was any change and has a reference to the modified file if
     *         any modifications have taken place.
     */
    private FileChangeResult processMailFile(File f, File outDir, long expDate, String userName) {
        // Each exit sets state: 1 when the file is missing, 6 when the parser detached nothing,
        // and 4 on any exception. buildResultMessage sets 5 on success, or 3 when the parser
        // returns no output file.
        FileChangeResult result = new FileChangeResult(this);

        try {

            if (!f.exists()) {
                result.state = 1;
                return result;
            }

            EmailAttachmentParser parser = new EmailAttachmentParser();
            List fileNameList = new ArrayList();
            MailPartBuilder msgBuilder = new MailPartBuilder();

            // The parser fills fileNameList with the names it detached and leaves state in
            // msgBuilder that buildResultMessage later reads through getMode.
            parser.detachAttachments(f, fileNameList, msgBuilder);

            if (fileNameList.size() == 0) {
                result.state = 6;
                return result;
            }

            buildResultMessage(f, outDir, expDate, userName, result, parser, fileNameList, msgBuilder);
        } catch (Exception excp) {
            LoggingFW.log(40000, this, excp.getMessage());
            result.state = 4;
            return result;
        }

        return result;
    }

    /**
     * Scans the raw MIME file and extracts attachments.
     */
    private FileChangeResult extractMimeAttachments(File f, File outDir, long expDate, String userName) {
        // Parses the file with mimepull, using the boundary read from it, saves every named part
        // into outDir, and then rewrites the message without those parts. States: 1 missing file,
        // 2 no boundary, 3 no parts, 4 exception, 5 rewritten, 6 no named part.
        FileChangeResult result = new FileChangeResult(this);

        try {

            if (!f.exists()) {
                result.state = 1;
                return result;
            }

            MimeBoundaryReader mbr = new MimeBoundaryReader();
            String boundary = mbr.getBoundary(f);

            if (boundary == null || boundary.length() == 0) {
                result.state = 2;
                return result;
            }

            InputStream is = new FileInputStream(f);
            MIMEConfig mu = new MIMEConfig();
            // Eager parsing reads all parts up front, so getAttachments returns the complete list
            // in order.
            mu.setParseEagerly(true);
            MIMEMessage mp = new MIMEMessage(is, boundary, mu);

            List messageParts = mp.getAttachments(); // read all parts...

            // If no parts were found, get out of this method
            if (messageParts == null || messageParts.size() == 0) {
                result.state = 3;
                return result;
            }

            // One flag per part, in part order: 1 keeps the part and 0 marks it for removal.
            // stripDetachedParts relies on this order matching the order of the boundary lines in
            // the file.
            int toBeStripped[] = new int[messageParts.size()];

            for (int i = 0; i < messageParts.size(); i++) {
                toBeStripped[i] = 1; // Keep the part in the message by default
                String fName = getAttachmentName((MIMEPart) messageParts.get(i), true);

                // check encoding type before we blow the part away...
                String cteEncoding = null;
                List encodingHeader = ((MIMEPart) messageParts.get(i)).getHeader("Content-Transfer-Encoding");
                if (encodingHeader != null && encodingHeader.size() > 0) {
                    cteEncoding = (String) encodingHeader.get(0);
                }

                // Only parts with a file name are detached. Unnamed parts, such as the message
                // body, stay in the message.
                if (fName != null && fName.length() > 0) {
                    // Only the last path element, so the part stays inside outDir
                    File sf = new File(outDir, new File(fName).getName());
                    ((MIMEPart) messageParts.get(i)).moveTo(sf);
                    ((MIMEPart) messageParts.get(i)).close();

                    // Base64 parts are decoded after saving, so the stored file holds the decoded
                    // bytes rather than the encoded text.
                    if (cteEncoding != null && cteEncoding.equalsIgnoreCase("base64")) {
                        decodeBase64File(sf);
                    }
                    toBeStripped[i] = 0; // Saved to file, so it is dropped
                                         // from the message
                    result.modified = true;
                    result.detachedFiles.add(sf);
                } else {
                    ((MIMEPart) messageParts.get(i)).close();
                }
            }

            is.close();

            // The message is rewritten only when at least one part was saved, and the rewritten
            // file becomes modifiedFile.
            if (result.modified) {
                File modifiedFile = stripDetachedParts(f, toBeStripped, boundary, result, outDir, expDate, userName);
                result.modifiedFile = modifiedFile;
                result.state = 5;
            } else {
                result.state = 6;
            }

        } catch (Exception excp) {
            LoggingFW.log(40000, this, excp.getMessage());
            result.state = 4;
        }

        return result;
    }

    @Override
    public void logMessage(String message) {
        // Messages from the SMTP server are logged under this instance.
        LoggingFW.log(40000, this, message);
    }

    /**
     * Records the detached files, builds both footers, and has the parser produce the final
     * message. It returns false with state 3 when the parser gives no file; otherwise it sets
     * modified, state 5 and modifiedFile.
     */
    private boolean buildResultMessage(File inFile, File outDir, long expDate, String userName, FileChangeResult result,
            EmailAttachmentParser parser, List fileNameList, MailPartBuilder msgBuilder) throws IOException {
        File outFile;
        ArrayList skippedFiles = new ArrayList();

        for (int i = 0; i < fileNameList.size(); i++) {
            // Names are resolved against outDir, so the parser is expected to have saved the files
            // there.
            result.detachedFiles.add(new File(outDir, (String) fileNameList.get(i)));
        }

        // This method returns two strings. First, the HTML version with the
        // file list delimited by HTML <li> tags.
        // Next, the text version with files delimited by \r\n
        String footers[] = buildFooters(result, outDir, expDate, userName, "tmp4smtp$", "N.U.R");

        // Should we preserve HTML link as an attachment???
        boolean saveFooterAsAttachment = AppConfig.getInstance().getBooleanValue("saveSMTPFooterAsAttachment");

        // If the HTML Link must be added as a MIME attachment, then we do not
        // want to insert it into the body of the email.
        if (AppConfig.getInstance().getBooleanValue("addHtmlLinkAsMimeAttachment")) {
            // This is a JVM-wide system property set on every call, so messages processed at the
            // same time on different threads share whichever value was written last.
            System.setProperty("insert.footer.inBody", "false");
        } else {
            System.setProperty("insert.footer.inBody", "true");
        }

        // Mode 1 goes through detachToDirectory with both footers. Any other mode takes the
        // uuencoded path, which receives only the HTML footer.
        if (msgBuilder.getMode() == 1) {
            outFile = parser.detachToDirectory(inFile, outDir, skippedFiles, footers[0], // HTML footer
                    footers[1], // Plain text footer
                    saveFooterAsAttachment); // Preserve the footer info as an
                                             // attachment
        } else {
            outFile = parser.detachUuencodedParts(inFile, outDir, footers[0], msgBuilder);
        }

        if (outFile == null) {
            result.state = 3;
            return false;
        } else {
            // Set the result to indicate that processing was completed
            result.modified = true;
            result.state = 5;
            result.modifiedFile = outFile;
        }
        return true;
    }

    /**
     * Takes the name from the Content-Disposition filename first, then from the Content-Type name,
     * and decodes RFC 2047 encoded words with MimeUtility; for example, =?UTF-8?Q?report_2.pdf?=
     * becomes report 2.pdf. A header that fails to parse, or an unknown charset, returns null,
     * which keeps the part in the message.
     */
    private String getAttachmentName(MIMEPart mPart, boolean debug) {
        String fileName = null;
        List contentHeaders;

        try {
            contentHeaders = mPart.getHeader("Content-Disposition");
            if (contentHeaders != null && contentHeaders.size() != 0) {
                ContentDisposition cd = new ContentDisposition((String) contentHeaders.get(0));
                fileName = cd.getParameter("filename");
            }

            if (fileName == null) {
                contentHeaders = mPart.getHeader("Content-Type");
                if (contentHeaders != null && contentHeaders.size() != 0) {
                    ContentType ct = new ContentType((String) contentHeaders.get(0));
                    fileName = ct.getParameter("name");
                }
            }

            if (fileName != null) {
                fileName = MimeUtility.decodeText(fileName);
            }
            return fileName;
        } catch (ParseException pExcp) {
            LoggingFW.log(40000, this, "Unable to parse content disposition. " + pExcp.getMessage());
        } catch (UnsupportedEncodingException uexcp) {
            LoggingFW.log(40000, this, "Unsupported encoding encountered. " + uexcp.getMessage());
        }

        return null;
    }

    /**
     * Reads the file, adds trace headers, and queues one copy per recipient. When olderVersion is
     * given, recipients matched by isExcepted get that older file instead, through a recursive
     * call with olderVersion null, so the recursion stops after one level.
     */
    private void deliverMessage(File f, File olderVersion, String originalSender, String forwardedTo, List recipientList) {
        RawMail rawMail;
        try {
            rawMail = new RawMail(f);
        } catch (IOException excp) {
            LoggingFW.log(40000, this, excp.getMessage(), excp);
            return;
        }

        String headerText = rawMail.getHeaderText();
        if (headerText.trim().length() == 0) {
            LoggingFW.log(20000, this, new StringBuilder("Received a blank message from ").append(originalSender).toString());
            return;
        }

        // A message that already carries our own header has been through this
        // server before
        if (headerText.indexOf(getSynamanHeader().trim()) >= 0) {
            LoggingFW.log(30000, this, new StringBuilder("Message received from: ").append(originalSender)
                    .append(" can create an infinite loop. Header: ").append(headerText).toString());
            return;
        }

        // With no forwarding address, the email is flagged as an NDR
        // (Non-Delivery-Receipt).
        boolean ndrFlag = forwardedTo == null || forwardedTo.trim().length() == 0;

        MailDateFormat df = new MailDateFormat();
        Date nowDate = new Date(System.currentTimeMillis());
        String nowDateStr = df.format(nowDate);

        // A Received line with the sender, the local host name and an RFC 822 date comes first,
        // then the id header, then X-SMNDR when the message is flagged.
        String rcvdBy = "Received: from [(" + originalSender + ")] by " + hostName + " with SynaMan embedded SMTP; " + nowDateStr + "\r\n"
                + getSynamanHeader()
                + (ndrFlag ? "X-SMNDR: true\r\n" : "");
        headerText = rcvdBy + headerText;
        rawMail.appendHeader(headerText);

        /*
         * Route the message to the recipient.
         */

        for (int i = 0; i < recipientList.size(); i++) {
            String recipient = (String) recipientList.get(i);

            // If the recipient is in excepted list, just forward the original
            // email.
            if (olderVersion != null && isExcepted(recipient)) {
                List aList = new ArrayList();
                aList.add(recipient);
                deliverMessage(olderVersion, null, originalSender, forwardedTo, aList);
            } else {
                // Every other recipient gets the stamped message through the outbound queue.
                OutboundQueue.getInstance().enqueue(rawMail, recipient);
            }
        }
    }

    /**
     * Reads SMTPExceptions.txt on every call and checks the address against each comma-separated
     * wildcard pattern in its exceptions property. A missing file or an empty property means no
     * address is excepted. Patterns are lowercased and trimmed before matching, and the first
     * match ends the loop.
     */
    private static boolean isExcepted(String emailAddress) {
        // Attempt to open the file for excepted list
        File f = new File(StaticConfig.getInstance().getConfigFolder(),
                "SMTPExceptions.txt");

        if (!f.exists()) {
            return false;
        }

        Properties props = CommonUtils.loadProperties(f);
        String strList = props.getProperty("exceptions");

        if (strList == null || strList.length() == 0) {
            return false;
        }

        boolean yesExcepted = false;
        TokenList tList = new TokenList(strList, ",");
        for (int i = 0; i < tList.size(); i++) {
            String token = tList.getToken(i).toLowerCase().trim();
            // Use the wildcard matching function to see if the token is in the
            // email address
            if (AntUtils.matchesWildcard(emailAddress, token, false)) {
                yesExcepted = true;
                break;
            }
        }

        return yesExcepted;
    }

    /**
     * Header line with a trailing CRLF, built from the per-class random id.
     */
    private static String getSynamanHeader() {
        return new StringBuilder("X-SYNAMAN: ").append(synamanId).append("\r\n").toString();
    }

    /**
     * Parses minEmailSizeForSmtp, which defaults to 5mb. A negative parse result falls back to
     * 5242880 bytes, which is 5 × 1024 × 1024.
     */
    public static long getMinEmailSize() {
        long minEmailSize = -1;
        String emailSize = AppConfig.getInstance().getStringValue("minEmailSizeForSmtp", "5mb");
        minEmailSize = CommonUtils.parseSize(emailSize);

        if (minEmailSize < 0) { // negative means there was an error in the
                                // string representing size
            return 5242880L;
        }

        return minEmailSize;
    }

    /**
     * The contents bytes are read as a file path, not as message data: the message has already
     * been saved, and its location is passed here. The recipient list is copied into a new list
     * before the worker starts, so the worker does not hold the listener's list. Returning null
     * accepts the DATA before any processing has happened.
     */
    @Override
    public String acceptMessage(String from, String toWithoutAngle, List toArray, byte[] contents) {
        String msg;

        File f = new File(new String(contents));
        ArrayList sendList = new ArrayList(toArray.size());
        sendList.addAll(toArray);

        LoggingFW.log(10000, this, new StringBuilder("Received an email. Size: ").append(f.length()).append(" (")
                .append(CommonUtils.formatSize(f.length())).toString());

        // Process file in a separate thread since this method should
        // return as soon as possible.
        DetachedFileTask dfTask = new DetachedFileTask(this, from, toWithoutAngle, sendList, f);
        (new Thread(dfTask)).start();

        msg = null; // OK -- Process the file in a separate thread

        return msg;
    }

    /**
     * Processes a received email file and delivers it to its recipients.
     * <p>
     * If the size of the email is less than the minimum configurable size
     * (default 5mb), then it is just forwarded as is. Otherwise attachments
     * are detached first and the modified message is delivered.
     * </p>
     * <p>
     * Afterwards, custom forwarding configured in Custom.forward is applied and
     * the received file is deleted.
     * </p>
     * 
     * @return null on success, an error message otherwise
     */
    String processReceivedFile(String from, String toWithoutAngle, List sendList, File receivedFile) {
        // Returns the error text only when the saved file is missing. Every other path returns
        // null after delivering.
        final String errMsg = "Internal server error";

        if (!receivedFile.exists()) {
            LoggingFW.log(40000, this, new StringBuilder("File saved by SMTP server does not exist. ").append(receivedFile.getAbsolutePath())
                    .toString());
            return errMsg;
        }

        long fSize = receivedFile.length();
        // If the file is smaller than some size (5mb by default), let it pass
        // through without any processing
        if (fSize < getMinEmailSize()) {
            deliverMessage(receivedFile, null, from, toWithoutAngle, sendList);
        } else {
            // The sender address is passed as the user name for the link record.
            FileChangeResult res = processAttachments(from, receivedFile);
            if (!res.modified) {
                deliverMessage(receivedFile, null, from, toWithoutAngle, sendList);
            } else {
                // The original file is passed as olderVersion so that excepted recipients receive
                // the unmodified message.
                deliverMessage(res.modifiedFile, receivedFile, from, toWithoutAngle, sendList);
                res.modifiedFile.delete(); // Delete the modified file since it
                                           // would be a duplicate...
            }
        }

        // Check if there is any custom forwarding that needs to take place
        boolean triggered = true;
        File customForwardingFile;
        File tmpRead;
        // Custom forwarding needs both the received file, still present, and Custom.forward in the
        // configuration folder. tmpRead is only another reference to the received file.
        if ((tmpRead = receivedFile).exists() == false ||
                (customForwardingFile = new File(StaticConfig.getInstance().getConfigFolder(), "Custom.forward")).exists() == false) {
            triggered = false; // Do nothing
        } else {
            // read the parameters
            Properties props = CommonUtils.loadProperties(customForwardingFile);
            String originalSender = from;
            String recipient = null;
            // Without a recipient property nothing is forwarded, even if a trigger condition is
            // set.
            if ((recipient = props.getProperty("recipient")) == null || recipient.length() == 0) {
                triggered = false; // Do nothing
            }

            // Attempt to see if the condition(s) has been fulfilled
            String condition;
            // triggerCondition holds comma-separated wildcard patterns. The message is forwarded
            // when any pattern matches any original recipient; for example, pattern *sales*
            // matching the second recipient sets found, and the labeled break leaves both loops.
            if (triggered && (condition = props.getProperty("triggerCondition")) != null && condition.length() > 0) {
                TokenList tList = new TokenList(condition, ",");
                boolean found = false;
                outer: for (int i = 0; i < tList.size(); i++) {
                    String token = tList.getToken(i).toLowerCase().trim();
                    for (int j = 0; j < sendList.size(); j++) {
                        String emailAddress = (String) sendList.get(j);
                        // Use the wildcard matching function to see if the
                        // token is in the email address
                        if (AntUtils.matchesWildcard(emailAddress, token, false)) {
                            found = true;
                            break outer;
                        }
                    }
                }

                if (found) {
                    // A non-empty forwarding address is passed, so the forwarded copy is not
                    // flagged X-SMNDR. The recipient property may list several addresses, which
                    // splitList separates.
                    deliverMessage(tmpRead, null, originalSender, "noreply@nowhere.com", CommonUtils.splitList(recipient));
                }
            } else {
                if (triggered) { // no trigger condition: always forward
                    deliverMessage(tmpRead, null, originalSender, "noreply@nowhere.com", CommonUtils.splitList(recipient));
                }
            }
        }

        // Delete the temporary file to save space
        LoggingFW.log(10000, this,
                new StringBuilder("Removing message file ").append(receivedFile.getName())
                        .append(", Length: ").append(receivedFile.length()).toString());
        // The received file is deleted only here, after normal delivery and custom forwarding have
        // both read it.
        receivedFile.delete();
        return null; // Null signifies the receipt of the DATA was successful
    }

    /**
     * Creates a fresh storage directory named <expiry millis>_<random from randomInt(100,
     * 10000000)> under storage folder 1, runs the configured detachment path into it, and unless
     * noAutoZip is set starts a background zip of that directory. The zip thread starts whatever
     * the result, even when nothing was detached.
     */
    public FileChangeResult processAttachments(String userName, File receivedFile) {
        FileChangeResult res;
        long expDate = getLinkExpiryMillis();

        // The detached files are saved in a directory named after the expiry
        // date and a random number.
        int rand = CommonUtils.randomInt(100, 10000000);

        File outDir = new File(MailStoragePaths.getInstance().getFolderPath(1) + CommonUtils.fileSeparator + expDate
                + "_" + rand + CommonUtils.fileSeparator);
        outDir.mkdirs();
        String dFolder = MailStoragePaths.getInstance().getFolderPath(1);
        if (dFolder.length() > 0) {
            File tmpDF = new File(dFolder);
            if (!tmpDF.exists()) {
                tmpDF.mkdirs();
            }
        }

        /*
         * Call into the appropriate logic as per the configuration.
         */
        if (AppConfig.getInstance().getBooleanValue("UserOlderDetachmentLogic")) {
            // getInstance returns this same object, because the constructor is private.
            res = EmbeddedSmtpServer.getInstance().extractMimeAttachments(receivedFile, outDir, expDate, userName);
        } else {
            res = EmbeddedSmtpServer
                    .getInstance().processMailFile(receivedFile, outDir, expDate, userName);
        }

        /*
         * Create a zipped version of the detached files on a separate thread.
         */

        if (!AppConfig.getInstance().getBooleanValue("noAutoZip")) {
            // The zipper runs at the same time as delivery, so it may still be writing while the
            // message is sent.
            Thread zThread = new Thread(new FileZipper(this, outDir));
            zThread.start();
        }

        return res;
    }

    /**
     * Validates that mail can be relayed for the specified sender.
     * 
     * @param authenticatedUser
     *            Authenticated user of the session, if any
     * @param smtpFromServer
     *            Sender address whose domain is checked
     * @return null if relaying is allowed, or an error message if it was not
     *         allowed to send this message
     */
    @Override
    public String checkRelay(String authenticatedUser, String smtpFromServer) {
        // If in open relay mode, just return null.
        if (AppConfig.getInstance().getBooleanValue("inboundSmtpIsOpenRelay")) {
            return null;
        }

        // Does this server relay for "from" domain? If so, accept it.
        String fromDomain = SmtpMailer
                .getDomainOf(smtpFromServer);
        // After the open-relay check, the order is: sender domain in localDomains, then any
        // non-blank authenticated user, then the delegate. The first check to pass allows
        // relaying.
        if (fromDomain != null && fromDomain.length() > 0) {
            if (localDomains.contains(fromDomain.toLowerCase().trim())) {
                return null;
            }
        }

        // If authenticated user was specified, accept it
        if (authenticatedUser != null && authenticatedUser.trim().length() != 0) {
            return null;
        }

        // Lastly, check with the authentication delegate. If not, return
        // with error.
        String host = AppConfig.getInstance().getStringValue("authDelegateHost", "");
        int port = AppConfig.getInstance().getIntValue("authDelegatePort", 0);
        // Only encryption types 0 and 1 are accepted. Any other value, a blank host or a
        // non-positive port denies relaying without contacting the delegate; type 1 is passed as
        // true.
        int encType = AppConfig.getInstance().getIntValue("authDelegateEncType", 0);
        if (host.isEmpty() || port <= 0 ||
                (encType != 0 && encType != 1)) {
            return "Relaying denied";
        } else {
            try {
                // Only the sender address is verified, with an empty password. A delegate error is
                // logged and also ends in a denial.
                boolean authenticated = AuthDelegateCache.getInstance().verifySmtpUser(smtpFromServer, "", encType == 1);
                if (authenticated) {
                    return null;
                } else {
                    return "Relaying denied";
                }
            } catch (VelroniaException e) {
                LoggingFW.log(30000, this, "Unable to communicate with SMTP Delegate. " + e.getMessage());
            }

            return "Relaying denied";
        }
    }

    @Override
    public boolean isStartTlsEnabled() {
        // STARTTLS is offered only when the config flag is on and the https.server.is.using.ssl
        // property is exactly true. A missing property means off.
        if (AppConfig.getInstance().getBooleanValue("useSTARTTLS4EmbeddedSmtp") &&
                System.getProperty("https.server.is.using.ssl") != null && System.getProperty("https.server.is.using.ssl").equals("true")) {
            return true;
        }

        return false;
    }

    @Override
    public void logInfo(final String info) {
        // Info and debug lines from the listeners go to the same source at the same level, so they
        // look alike in the log.
        LoggingFW.log(10000, "IN_BOUND_SMTP", info);
    }

    /**
     * Copies the message line by line, dropping each part whose flag is 0, then appends an HTML
     * footer part and a new closing boundary. Lines before the first boundary, the top headers and
     * the preamble, are kept because shouldProceed starts true, and anything after the original
     * closing boundary is dropped. Example: flags {1, 0} keep the first part with its boundary
     * line and skip the second part, boundary line included.
     */
    private File stripDetachedParts(File f, int toBeStripped[], String boundary, FileChangeResult attachmentResult, File savingDirectory,
            long linkExpiryDate, String originalSender) throws IOException {
        FileReader reader = new FileReader(f);
        LineNumberReader lnreader = new LineNumberReader(reader);

        File outFile = File.createTempFile("modi", null);
        FileOutputStream fos = new FileOutputStream(outFile);
        // Determine which parts should be left out of the message...
        int occurrenceNumber = -1;
        boolean shouldProceed = true;
        String str;
        final String eol = "\r\n";

        while ((str = lnreader.readLine()) != null) {
            if (str.equals("--" + boundary + "--")) {
                break; // the closing boundary is written after the footer part
            }
            if (str.equals("--" + boundary)) {
                occurrenceNumber++;
                // Boundaries beyond the end of the flag array are kept, so extra parts are never
                // dropped.
                if (occurrenceNumber < toBeStripped.length &&
                        toBeStripped[occurrenceNumber] == 0) {
                    shouldProceed = false; // do not copy parts that were
                                           // detached
                    continue;
                } else {
                    shouldProceed = true;
                }
            }

            if (shouldProceed) {
                // Every line is written back with CRLF, whatever ending the input used. getBytes
                // uses the platform default charset.
                fos.write(str.getBytes());
                fos.write(eol.getBytes());
            }

        }

        // Append the HTML footer as a new part and close the multipart body
        reader.close();
        // The footer is built only now, after the copy loop; building it registers the public link
        // for savingDirectory.
        String htmlFooter[] = buildFooters(attachmentResult, savingDirectory, linkExpiryDate, originalSender, "tmp4smtp$", "N.U.R");
        fos.write(new StringBuilder("--").append(boundary).append(eol).append(
                "Content-Type: text/html;").append(eol).append("Content-Disposition: inline;").append(eol).append(eol).append(
                        htmlFooter[0]).append(eol)
                .toString().getBytes());
        // The CRLF before the closing boundary ends the footer part.
        fos.write(new StringBuilder("\r\n--").append(boundary).append("--").append(eol).toString().getBytes());

        fos.close();

        // The rewritten file sits in the default temp folder and is also marked for removal when
        // the JVM exits.
        outFile.deleteOnExit();

        return outFile;
    }

    @Override
    public void logDebug(String message) {
        LoggingFW.log(10000, "IN_BOUND_SMTP", message);
    }

    /**
     * Starts the configured inbound SMTP listeners.
     */
    public void startListeners() {
        // Up to three listeners start: primary, secondary and SSL. Each is enabled by a positive
        // port, and the default of -1 disables it; all share the same binding IP setting and use
        // this object as handler.
        int port = AppConfig.getInstance().getIntValue("inboundSmtpPort", -1);
        if (port > 0) {
            String bindIP = AppConfig.getInstance().getStringValue("inboundSmtpBindingIP");
            if (bindIP.trim().length() == 0) {
                bindIP = null; // bind to all
            }
            inboundServer = new SmtpServer();

            // AUTH is turned off on the primary port only when the setting is present and false.
            // An absent setting keeps the server default, and the other two ports never get this
            // call.
            if (AppConfig.getInstance().isConfigured("authAllowedOnPrimarySmtpPort") &&
                    AppConfig.getInstance().getBooleanValue("authAllowedOnPrimarySmtpPort") == false) {
                inboundServer.setAuthAllowed(false); // Do not allow AUTH on this server...
            }
            inboundServer.start(port, bindIP, this);

        }

        port = AppConfig.getInstance().getIntValue("inboundSmtpPort2", -1);
        if (port > 0) {
            String bindIP = AppConfig.getInstance().getStringValue("inboundSmtpBindingIP");
            if (bindIP.trim().length() == 0) {
                bindIP = null; // bind to all
            }
            inboundServer2 = new SmtpServer();
            inboundServer2.start(port, bindIP, this);

        }

        port = AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", -1);
        if (port > 0) {
            String bindIP = AppConfig.getInstance().getStringValue("inboundSmtpBindingIP");
            if (bindIP.trim().length() == 0) {
                bindIP = null; // bind to all
            }

            inboundServerSsl = new SmtpServer(true);
            inboundServerSsl.start(port, bindIP, this);
        }
    }

    /**
     * Stops only the listeners that were created; before startListeners has run, this does
     * nothing.
     */
    public void stopListeners() {
        if (inboundServer != null) {
            inboundServer.stop(); // Stop SMTP server
        }
        if (inboundServer2 != null) {
            inboundServer2.stop(); // Stop SMTP server
        }

        if (inboundServerSsl != null) {
            inboundServerSsl.stop(); // Stop SMTP server
        }
    }
}
