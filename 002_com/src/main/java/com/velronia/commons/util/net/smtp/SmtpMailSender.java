/*
 * Delivers a single RawMail to one recipient over SMTP, and can also probe whether a server would
 * accept a list of recipients. sendToDomain resolves the recipient's domain to MX hosts, falling
 * back to an A record, and hands each host to sendToHost in turn until one succeeds. deliver runs
 * the conversation: connect and check the banner, EHLO or HELO, an optional STARTTLS upgrade, the
 * verifyConnection hook, then MAIL FROM, RCPT TO and DATA via transmitMessage, and finally RSET
 * and disconnect. Failures surface as JavaMailWrapperSendException whose first argument is a
 * severity: 2 lets sendToDomain try the next MX host, any other value stops at once. sendEhlo
 * fills the capabilities field, which deliver reads to decide on STARTTLS.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.ant.SmtpReply;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.commons.util.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SmtpMailSender extends SmtpClient
{

    /**
     * Bit set built from the EHLO reply: 3 after any successful EHLO, 4 STARTTLS, 8 LOGIN, 0x10
     * PLAIN, 0x20 CRAM-MD5; negotiateGreeting and the HELO fallback set it to 1.
     */
    protected int capabilities;

    /**
     * Returns the whole first line that starts with the key, ignoring case, e.g. key "subject"
     * matches "Subject: Hello" and returns that line; gives "" when absent, after 1000 lines or on
     * a read error, and does not join folded continuation lines.
     */
    private static String findHeader(String headerKey, String s)
    {
        LineNumberReader reader = new LineNumberReader(new StringReader(s));
        headerKey = headerKey.endsWith(":") ? headerKey.toLowerCase() : headerKey.toLowerCase() + ":";
        for(int line = 0; line < 1000; line++)
            try
            {
                String str;
                if((str = reader.readLine()) == null)
                    return "";
                if(str.toLowerCase().startsWith(headerKey))
                    return str;
            }
            catch(IOException ioexception)
            {
                return "";
            }

        return "";
    }

    private boolean acceptRecipient(final String str) throws IOException
    {
        return SmtpReply.isPositiveCompletion(rcptTo("<" + str + ">"));
    }

    /**
     * Checked after the greeting and any TLS upgrade; an override that returns false and appends a
     * reason to errorMsg stops delivery with code 1007 before any mail transaction starts.
     */
    protected boolean verifyConnection(StringBuffer errorMsg)
    {
        return true;
    }

    public final boolean sendEhlo() throws IOException {
        // The name comes from mail.smtp.localhost, or from the socket's local host name when that
        // property is blank.
        String localHost = System.getProperty("mail.smtp.localhost", "");
        if(localHost == null || localHost.trim().length() == 0)
            localHost = getLocalAddress().getHostName();
        if(localHost == null)
            return false;

        boolean flag;
        if(flag = SmtpReply.isPositiveCompletion(ehlo(localHost)))
        {
            String s;
            final String replyText = getReplyText();
            // Reset only when EHLO succeeds; on failure the earlier value is kept and the caller
            // sets what it needs.
            capabilities = 3;

            // Collect the advertised AUTH mechanisms and STARTTLS support as capability bits
            LineNumberReader linenumberreader = new LineNumberReader(new StringReader(replyText));
            try
            {
                while((s = linenumberreader.readLine()) != null) 
                {
                    final String str1;
                    // Each mechanism must follow a space, so "250-AUTH LOGIN PLAIN" adds 8 and
                    // 0x10, giving 3|8|0x10 = 27.
                    if((str1 = s.toUpperCase()).startsWith("250 AUTH") || str1.startsWith("250-AUTH"))
                    {
                        if(str1.indexOf(" LOGIN") > 0)
                            capabilities |= 8;
                        if(str1.indexOf(" PLAIN") > 0)
                            capabilities |= 0x10;
                        if(str1.indexOf(" CRAM-MD5") > 0)
                            capabilities |= 0x20;
                    }
                    // Matched on any reply line, not only on AUTH lines.
                    if(str1.indexOf("STARTTLS") >= 0)
                        capabilities |= 4;
                }
            }
            catch (IOException ioexception) { }
        }
        return flag;
    }

    private static String getDomain(String mailAddress)
    {

        if(mailAddress == null || mailAddress.trim().length() == 0)
            return "";
        int i;
        if((i = mailAddress.indexOf("@")) < 0)
            return "";
        else
            return mailAddress.substring(i + 1, mailAddress.length());
    }

    public final int getCapabilities()
    {
        return capabilities;
    }

    /**
     * Writes one comma-separated record: server, the two addresses as passed, message size in
     * bytes, the reason and the raw Subject line; skipped entirely unless the failure category is
     * enabled.
     */
    private void logFailure(String receivingServerNameOrIP, RawMail rawMail, String from, String to, String failureReason)
    {
        if(!LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL"))
            return;

        String subject = null;
        subject = findHeader("subject", rawMail.getHeaderText());
        LoggingFW.log(10000, "SMTP_FAILURE_AUDIT_TRAIL", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] " + receivingServerNameOrIP + "," + from + "," + to + "," + rawMail.getData().length + ",[Failure reason: " + failureReason + "]," + subject);
    }
    
    /**
     * Tries EHLO first and falls back to HELO only when EHLO gets a non-2xx reply, returning the
     * HELO result without touching capabilities. deliver and verifyRecipients call it only after
     * sendEhlo has failed, so EHLO is sent a second time.
     */
    public final boolean negotiateGreeting() throws IOException 
    {
        String s = System.getProperty("mail.smtp.localhost", "");
        if(s == null || s.trim().length() == 0)
            s = getLocalAddress().getHostName();
        if(s == null)
            return false;

        int i;
        if(!SmtpReply.isPositiveCompletion(i = ehlo(s)))
            return SmtpReply.isPositiveCompletion(helo(s));
        
        boolean flag;
        if(flag = SmtpReply.isPositiveCompletion(i))
            capabilities = 1;
        return flag;
    }

    public final void sendToDomain(final RawMail rawMail, final String mailTo, final String mailFrom) throws VelroniaException
    {
        String domain = getDomain(mailTo);
        JavaMailWrapperSendException javamailwrappersendexception = null;
        List list = null;
        // The returned list is extended in place below when the A-record fallback applies.
        list = DnsResolver.lookupMx("", domain);

        // With the property unset or "true", a domain with no MX falls back to its own address
        // record, provided that lookup returns a literal IP.
        if(list.size() == 0 && System.getProperty("use.ARec.whenMX.notfound", "true").equalsIgnoreCase("true"))
        {
            String ip;
            if((ip = DnsResolver.getInstance().lookupARecord("", domain)) != null && CommonUtils.isIpAddress(ip))
                list.add(new MxRecord(10, domain, domain, ip));
        }

        if(list.size() == 0)
        {
            // Severity 1 makes a missing MX final; the default severity 2 marks it as retryable
            // for the caller.
            if(System.getProperty("smtp.mxfailure.fatal", "false").equals("true"))
                throw new JavaMailWrapperSendException(1, "No MX record found for " + domain);
            else
                throw new JavaMailWrapperSendException(2, "No MX record found for " + domain);
        }

        for(int j = 0; j < list.size(); j++)
        {
            // The record's string form is what gets connected to; deliver parses any ":port"
            // suffix in it.
            String mailserver = ((MxRecord)list.get(j)).toString();
            // Loopback hosts are skipped unless smtp.allowloopback is set to something other than
            // "false".
            if(mailserver.equals("127.0.0.1") && System.getProperty("smtp.allowloopback", "false").equals("false"))
                continue;

            try
            {
                sendToHost(mailserver, rawMail, mailTo, mailFrom);
                return;
            }
            catch (JavaMailWrapperSendException ex)
            {
                // A severity-2 failure is remembered and the next host is tried; any other
                // severity ends the loop at once.
                if(ex.getSeverityLevel() == 2)
                {
                    javamailwrappersendexception = ex;
                    continue;
                }
                else
                {
                    throw ex;
                }
            }
        }
        
        // Reports the last retryable failure; the generic refusal is reached only when every host
        // was skipped as loopback.
        if(javamailwrappersendexception != null)
            throw javamailwrappersendexception;
        throw new JavaMailWrapperSendException(2, 0, "SMTP Server " + domain + " refused connection");
    }

    public final void sendToHost(final String server, final RawMail rawMail, final String recipient, final String senderEmailAddress) throws VelroniaException
    {
        // Always permits the STARTTLS upgrade; deliver retries with it disabled if the upgrade
        // fails.
        deliver(server, rawMail, recipient, senderEmailAddress, true);
    }
    
    private void deliver(final String server, final RawMail rawMail, final String recipient, final String senderEmailAddress, final boolean useSecureConnectionIfPossible) throws VelroniaException
    {
        String mailTo = recipient;
        String mailFrom = senderEmailAddress;
        String domain = getDomain(mailTo);

        int port = 25;
        String serverNameOrIP;
        // "mx.example.com:587" gives host mx.example.com and port 587; a non-numeric port falls
        // back to 25, and when the split does not give exactly two parts the whole string is used
        // as the host on port 25.
        if(server.indexOf(":") > 0)
        {
            TokenList tl = new TokenList(server, ":");
            if(tl.size() == 2)
            {
                serverNameOrIP = tl.getToken(0);
                try { port = Integer.parseInt(tl.getTokenOrDefault(1, "25")); } catch (NumberFormatException nfe) {port = 25;}
            }
            else
                serverNameOrIP = server;
        }
        else
            serverNameOrIP = server;    

        String receivingServerNameOrIP = serverNameOrIP;
        // Records how far the conversation got; the network-error response reports it, e.g. "after
        // stage: 7" means the failure came during the mail transaction.
        int stage = 0;
        try
        {
            stage = 1;
            try
            {
                // 300000 ms, five minutes, set before connecting.
                setDefaultTimeout(300000);
                connect(receivingServerNameOrIP, port);
            }
            catch (IOException ex)
            {
                logFailure(receivingServerNameOrIP, rawMail, mailTo, mailFrom, "No server listening on port " + port);
                JavaMailWrapperSendException javamailwrappersendexception;
                (javamailwrappersendexception = new JavaMailWrapperSendException(2, 1004, "SMTP Server for domain [" + domain + "] refused connection. Receiving server's IP: " + receivingServerNameOrIP + ", port: " + port)).setServer(receivingServerNameOrIP);
                javamailwrappersendexception.setPort(port);
                javamailwrappersendexception.setResponse(getReplyText());
                throw javamailwrappersendexception;
            }

            stage = 2;
            // replyCode here is the banner that connectAction read during connect.
            if(!SmtpReply.isPositiveCompletion(replyCode))
            {
                disconnect();

                logFailure(receivingServerNameOrIP, rawMail, mailTo, mailFrom, "Server refused connection");
                JavaMailWrapperSendException javamailwrappersendexception1;
                (javamailwrappersendexception1 = new JavaMailWrapperSendException(2, 1005, "SMTP Server for domain [" + domain + "] did return a correct banner. Receiving server's IP: " + receivingServerNameOrIP + ", port: " + port + ". Reply from server: " + getReplyText())).setServer(receivingServerNameOrIP);
                javamailwrappersendexception1.setPort(port);
                javamailwrappersendexception1.setResponse(getReplyText());
                throw javamailwrappersendexception1;
            }

            stage = 3;
            if(!sendEhlo()) // If the server did not respond to an 'EHLO' command, we assume that it is an older server that does not support 'EHLO' command.
            {
                stage = 4;
                if(!negotiateGreeting())
                {
                    stage = 5;
                    disconnect();
                    logFailure(receivingServerNameOrIP, rawMail, mailTo, mailFrom, "HELO or EHLO is not supported");
                    JavaMailWrapperSendException javamailwrappersendexception2;
                    (javamailwrappersendexception2 = new JavaMailWrapperSendException(1, 1006, "EHLO or HELO command not supported by the server")).setServer(receivingServerNameOrIP);
                    javamailwrappersendexception2.setPort(port);
                    javamailwrappersendexception2.setResponse(getReplyText());
                    throw javamailwrappersendexception2;
                }
                // After the HELO fallback the capability set is just 1, so STARTTLS is never tried
                // on this path.
                capabilities = 1;
            }
            else
            {
                // The upgrade is tried only when EHLO advertised STARTTLS and this call allows it;
                // if startTls fails, the connection is dropped and delivery restarts with the
                // upgrade disabled, so it cannot loop.
                if((capabilities & 4) == 4 && useSecureConnectionIfPossible && !startTls(receivingServerNameOrIP, mailTo, mailFrom)) // Try using secure connection if it is supported
                {
                    stage = 6;
                    disconnect();
                    deliver(receivingServerNameOrIP, rawMail, mailTo, mailFrom, false);
                    return;
                }
            }

            StringBuffer errorMsg = new StringBuffer();
            if(!verifyConnection(errorMsg))
            {
                try
                {
                    // The RSET reply is read but not checked; only an I/O error during this
                    // cleanup changes the outcome, replacing the 1007 error with a
                    // VelroniaException.
                    SmtpReply.isPositiveCompletion(reset());
                    disconnect();
                }
                catch (IOException ignore) {
                    throw new VelroniaException(ignore.getMessage(), ignore);
                }

                logFailure(receivingServerNameOrIP, rawMail, mailTo, mailFrom, "Unable to send email to the server. " + errorMsg.toString());
                JavaMailWrapperSendException javamailwrappersendexception6;
                (javamailwrappersendexception6 = new JavaMailWrapperSendException(1, 1007, "Unable to send email to the server. " + errorMsg.toString())).setServer(receivingServerNameOrIP);
                javamailwrappersendexception6.setPort(port);
                javamailwrappersendexception6.setResponse(errorMsg.toString());
                throw javamailwrappersendexception6;
            }

            stage = 7;
            int t;
            String replyText;
            // Any non-zero result is one of the failure codes listed above transmitMessage.
            if((t = transmitMessage(rawMail, mailTo, mailFrom, this)) > 0)
            {
                replyText = getReplyText();
                // Transient 45x replies get severity 2, so sendToDomain moves on to the next MX
                // host.
                if(replyCode == 451 || replyCode == 450 || replyCode == 452)
                {
                    JavaMailWrapperSendException javamailwrappersendexception8;
                    (javamailwrappersendexception8 = new JavaMailWrapperSendException(2, 1008, replyText)).setServer(receivingServerNameOrIP);
                    javamailwrappersendexception8.setPort(port);
                    javamailwrappersendexception8.setResponse(errorMsg.toString());
                    throw javamailwrappersendexception8;
                }
                
                // Cleanup errors are ignored so that the transaction failure below is the one
                // reported.
                try
                {
                    SmtpReply.isPositiveCompletion(reset());
                    disconnect();
                } catch (IOException ignore) {}

                logFailure(receivingServerNameOrIP, rawMail, mailTo, mailFrom, "Unable to send email to the server. " + replyText);

                // Result 1 maps to 1009 with the sender address, 2 to 1010 with the recipient, and
                // 3 to 1011 with no address; the response text is prefixed with that bracketed
                // address.
                int code = -1;
                String cause = "";
                if(t == 1)
                {
                    code = 1009;
                    cause = "[" + mailFrom + "]";
                }
                if(t == 2)
                {
                    code = 1010;
                    cause = "[" + mailTo + "]";
                }
                if(t == 3)
                    code = 1011;
                JavaMailWrapperSendException javamailwrappersendexception9;
                (javamailwrappersendexception9 = new JavaMailWrapperSendException(1, code, "Unable to send email to the server. " + replyText)).setServer(receivingServerNameOrIP);
                javamailwrappersendexception9.setPort(port);
                javamailwrappersendexception9.setResponse(cause + replyText);
                throw javamailwrappersendexception9;
            }

            stage = 8;
            // On success RSET clears the session state before disconnecting; its reply is not
            // checked.
            SmtpReply.isPositiveCompletion(reset());

            stage = 9;
            disconnect();

            if(LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL"))
            {
                String subject = null;
                subject = findHeader("subject", rawMail.getHeaderText());
                LoggingFW.log(10000, "SMTP_SUCCESS_AUDIT_TRAIL", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] " + receivingServerNameOrIP + "," + mailTo + "," + mailFrom + "," + rawMail.getData().length + "," + subject);
            }
            return;
        }
        catch (IOException ex)
        {
            // Any I/O failure not handled earlier is final (severity 1) and tagged with the last
            // stage reached.
            JavaMailWrapperSendException javamailwrappersendexception10;
            (javamailwrappersendexception10 = new JavaMailWrapperSendException(1, 1012, "Could not send email due to a network error. " + ex.getMessage())).setServer(receivingServerNameOrIP);
            javamailwrappersendexception10.setPort(port);
            javamailwrappersendexception10.setResponse("Network error after stage: " + stage + ". Root cause: " + ex.getMessage());
            throw javamailwrappersendexception10;
        }
    }

    /*
     * Returns:
     * 0 - ok
     * 1 - Invalid sender email address
     * 2 - Invalid recipient email address
     * 3 - Unable to send the message, even though addresses were good
     */
    private int transmitMessage(RawMail rawMail, String s, String s1, final SmtpMailSender srsmtpclient) throws IOException 
    {
        // s1 is the sender and s the recipient, as deliver passes them; each step stops at the
        // first rejection, so DATA is never sent after a refused address.
        if(!acceptSender(s1))
            return 1;
        if(!srsmtpclient.acceptRecipient(s))
            return 2;
        // DATA must draw a 3xx intermediate reply before the body may be sent.
        if(!SmtpReply.isPositiveIntermediate(srsmtpclient.data()))
        {
            return 3;
        }

        // The body goes out as raw bytes on the socket stream, bypassing the character writer,
        // which was already flushed after DATA, so nothing is interleaved; whatever writeTo emits
        // is sent unchanged before the final reply is read.
        BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(srsmtpclient.outputStream);
        rawMail.writeTo(bufferedoutputstream);
        bufferedoutputstream.flush();
        return !SmtpReply.isPositiveCompletion(srsmtpclient.readResponseCode()) ? 3 : 0;
    }
    
    /**
     * Sends the command that quit() issues and layers TLS over the existing socket only if that
     * draws a 2xx reply; any other reply returns true and leaves the plain connection as it is. It
     * returns false only on an I/O error, which deliver and verifyRecipients answer by
     * reconnecting without TLS.
     */
    private boolean startTls(String s, String s1, String serverNameOrIP)  {
        try 
        {
            if(SmtpReply.isPositiveCompletion(quit()))
            {
                SSLSocketFactory sslsocketfactory;
                // By default the context uses AcceptAllTrustManager; any other property value
                // selects the platform default factory, which is also used if building the context
                // throws.
                if(System.getProperty("trust.every.cert.in.starttls", "true").equals("true"))
                    try
                    {
                        TrustManager[] trust_all_cert = {
                            new AcceptAllTrustManager(this)
                        };
                        SSLContext sc = null;
                        sc = SSLContext.getInstance("SSL");
                        sc.init(null, trust_all_cert, new SecureRandom());
                        sslsocketfactory = sc.getSocketFactory();
                    }
                    catch (Exception ex)
                    {
                        LoggingFW.log(10000, this, "Unable to create gullible socket factor. " + ex.getMessage());
                        sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                    }
                else
                    sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

                // The TLS socket wraps the connected socket with autoClose true, so closing it
                // also closes the one underneath, and the old socket is kept in plainSocket.
                String s2 = socket.getInetAddress().getHostAddress();
                int j = socket.getPort();
                SSLSocket sslsocket;
                (sslsocket = (SSLSocket)sslsocketfactory.createSocket(socket, s2, j, true)).setUseClientMode(true);

                plainSocket = socket;
                socket = sslsocket;
                // Rebuilds the reader and writer over the TLS streams; EHLO is then repeated on
                // the new channel, which refreshes capabilities, and its result is ignored.
                openStreams(true);
                sendEhlo();
            }
            return true;
        }
        catch (IOException ex)
        {
            // s, s1 and serverNameOrIP are logged as host, recipient and sender, in the order the
            // callers pass them.
            LoggingFW.log(30000, this, "Unable to start TLS connection to " + s + ", recipient: " + (s1 == null ? "" : s1) + ", sender: " + serverNameOrIP + " - Error: " + ex.getMessage());
            return false;
        }
    }

    private boolean acceptSender(final String str) throws IOException
    {
        // Wraps the address in angle brackets like acceptRecipient, and only a 2xx reply counts as
        // accepted.
        return SmtpReply.isPositiveCompletion(mailFrom("<" + str + ">"));
    }

    /**
     * One result per recipient, in list order: 1 accepted, -3 refused, or -2 for every entry when
     * the sender itself is refused; a null or empty list returns an empty array without
     * connecting.
     */
    public final int[] verifyRecipients(final String server, final int port, final List recipients, final String sender, boolean tryAgainWithSecureConnection) throws VelroniaException
    {
        if(recipients == null || recipients.size() == 0)
            return new int[0];
        int results[] = new int[recipients.size()];
        try
        {
            try
            {
                setDefaultTimeout(300000);
                connect(server, port);
            }
            catch (IOException ex)
            {
                // Both connection failures are severity 2, and the banner case carries the
                // server's reply code.
                throw new JavaMailWrapperSendException(2, 0, "SMTP Server " + server + " refused connection");
            }

            if(!SmtpReply.isPositiveCompletion(replyCode))
            {
                disconnect();
                throw new JavaMailWrapperSendException(2, replyCode, "SMTP Server " + server + " refused connection");
            }

            if(!sendEhlo()) // If the server did not respond to an 'EHLO' command, we assume that it is an older server that does not support 'EHLO' command.
            {
                if(!negotiateGreeting())
                {
                    disconnect();
                    throw new JavaMailWrapperSendException(1, "EHLO or HELO command not supported by the server");
                }
                capabilities = 1;
            }
            else
            {
                // Overwrites the bits sendEhlo set, dropping the AUTH flags; here STARTTLS is
                // found by a case-insensitive search of the whole EHLO reply.
                capabilities = 3;
                String reply;
                if((reply = getReplyText()) != null)
                {
                    String replyLowerCased = reply.toLowerCase();
                    if(tryAgainWithSecureConnection && replyLowerCased.indexOf("starttls") >= 0)
                    {
                        capabilities |= 4;
                        // null is passed for the recipient, which the log prints as empty; on
                        // failure the check restarts once on a new connection with TLS disabled.
                        if (!startTls(server, null, sender))
                        {
                            disconnect();
                            return verifyRecipients(server, port, recipients, sender, false);
                        }
                    }
                }
            }

            if(!acceptSender(sender)) // If a sender is invalid we cannot send email to anyone. 
            {
                for(int i = 0; i < recipients.size(); i++)
                    results[i] = -2;
            }
            else
            {
                for(int i = 0; i < recipients.size(); i++)
                    if(acceptRecipient((String)recipients.get(i)))
                        results[i] = 1;
                    else
                        results[i] = -3;
            }

            // The RSET reply is not checked; the session is reset and closed before the results
            // are returned.
            SmtpReply.isPositiveCompletion(reset());
            disconnect();
        }
        catch (IOException ex)
        {
            // An I/O error at any point, the recipient checks included, discards the partial
            // results.
            throw new VelroniaException(ex.getMessage(), ex);
        }
        
        return results;
    }

}
