/*
 * Drives the command-and-reply side of an SMTP conversation over the socket managed by
 * SocketClient. Every command method funnels into sendRaw, which writes one CRLF-terminated line,
 * flushes it and then blocks in readReply until the whole reply has arrived, possibly over several
 * lines. readReply leaves the reply's code in replyCode and its lines in replyLines. connectAction
 * reads the server greeting as soon as the streams are open, so replyCode holds the banner code
 * once connect returns. openStreams can be called again after the socket is replaced, which
 * rebuilds the reader and writer over the new streams; calls are strictly one command, then its
 * reply.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.CommonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

public class SmtpClient extends SocketClient
{
    /**
     * Stays 0 unless one of the three debug categories was enabled when this instance was built;
     * every log call checks logId > 0, so while it is 0 nothing is logged even if a category is
     * enabled later.
     */
    protected int logId = 0;

    /**
     * Read once when the class loads and used for both the reading and the writing character
     * stream.
     */
    private static String encoding = System.getProperty("velronia.smtp.client.encoding", "UTF-8");
    
    private BufferedReader reader;
    private BufferedWriter writer;
    /**
     * Code of the latest reply, parsed from its first line only; package-visible so the sender
     * subclass can test banner and transaction codes directly.
     */
    int replyCode;
    private Vector replyLines;
    /**
     * True from the start of a new reply until getReplyText first joins its lines, so the text is
     * built once and then served from lastReply.
     */
    private boolean replyPending;
    private String lastReply;
    private ProtocolCommandSupport protocolSupport;
    private StringBuffer commandBuffer;
    
    public SmtpClient()
    {
        super();
        setDefaultPort(25);

        if(LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") || LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL") || LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL"))
            logId = SequenceGenerator.getInstance().nextId("SmtpClientLog");

        commandBuffer = new StringBuffer();
        replyLines = new Vector();
        replyPending = false;
        lastReply = null;
        protocolSupport = new ProtocolCommandSupport(this);
    }

    /**
     * Builds command, an optional space and the argument, then CRLF; e.g. "X" with "abc" gives "X
     * abc\r\n" when addSpace is true and "Xabc\r\n" when false, and a null argument sends the
     * command alone. Flushing before readReply makes sure the server has the command before this
     * thread blocks on the answer.
     */
    private int sendRaw(String command, String s, boolean addSpace)
        throws IOException
    {
        commandBuffer.setLength(0);
        commandBuffer.append(command);
        if(s != null)
        {
            if(addSpace)
                commandBuffer.append(' ');
            commandBuffer.append(s);
        }
        commandBuffer.append("\r\n");

        String cmdStr = commandBuffer.toString();
        
        if(logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] S <-- " + cmdStr.trim());
        
        writer.write(cmdStr);
        writer.flush();
        if(protocolSupport.getListenerCount() > 0)
            protocolSupport.fireCommandSent(command, cmdStr);
        readReply();
        return replyCode;
    }

    /**
     * Always uses the unspaced form, so the argument is appended directly to the command text.
     */
    private int sendCommandById(int i, String s, boolean addSpace)
        throws IOException
    {
        return sendRaw(SmtpCommand.COMMANDS[i], s, false);
    }

    private void readReply()
        throws IOException
    {
        // Old lines are cleared before reading; a null line means the peer closed the stream.
        replyPending = true;
        replyLines.setSize(0);
        String line = null;
        if((line = reader.readLine()) == null)
            throw new SMTPConnectionClosedException("Connection closed without indication.");

        if(logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] C --> " + line);

        int i;
        // At least three characters are needed for the numeric code; a reply such as "25" is
        // rejected as malformed.
        if((i = line.length()) < 3)
            throw new MalformedServerReplyException("Truncated server reply: " + line);
        try
        {
            replyCode = Integer.parseInt(line.substring(0, 3));
        }
        catch(NumberFormatException nfe)
        {
            throw new MalformedServerReplyException("Could not parse response code.\nServer Reply: " + line);
        }
        replyLines.addElement(line);
        // A hyphen in the fourth position marks a continuation; reading goes on until a line is at
        // least four characters long, starts with a digit and has no hyphen there, e.g. "250-SIZE"
        // then "250 HELP" stops at the second line.
        if(i > 3 && line.charAt(3) == '-')
        {
            do
            {
                if((line = reader.readLine()) == null)
                    throw new SMTPConnectionClosedException("Connection closed without indication.");

                if(logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
                    LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] C --> " + line);

                replyLines.addElement(line);
            } while(line.length() < 4 || line.charAt(3) == '-' || !Character.isDigit(line.charAt(0)));
        }
        if(protocolSupport.getListenerCount() > 0)
            protocolSupport.fireReplyReceived(replyCode, getReplyText());
        // Thrown only after listeners have seen the reply; its lines stay readable through
        // getReplyText.
        if(replyCode == 421)
            throw new SMTPConnectionClosedException("SMTP response 421 received.  Server closed connection.");
        else
            return;
    }

    @Override
    protected final void connectAction()
        throws IOException
    {
        // Must come before readReply because the reader is created in openStreams; the greeting
        // read here is what deliver and verifyRecipients test via replyCode.
        openStreams(false);

        readReply();
    }

    protected final void openStreams(boolean secure)
        throws IOException
    {
        // The superclass sets up inputStream and outputStream from the current socket; the secure
        // flag only changes the log text.
        super.connectAction();

        if(logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] ************ New " + (secure ? "(secure)" : "") + " connection to: " + remoteHost);
        
        reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
        writer = new BufferedWriter(new OutputStreamWriter(outputStream, encoding));
    }

    @Override
    public final void disconnect()
        throws IOException
    {
        super.disconnect();
        // With the streams nulled, any further command fails until the next connect, and
        // getReplyText returns null.
        reader = null;
        writer = null;
        lastReply = null;
        replyLines.setSize(0);
        replyPending = false;

        if(logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
            LoggingFW.log(10000, "SMTP_OUTBOUND_CONVERSATION", "[" + CommonUtils.pad(logId + "", 10, ' ') + "] ~~~~~~~~~~~~ Connection Terminated ( " + (System.currentTimeMillis() - connectTime) + ")");
        
    }

    public final int sendCommand(int i, String s)
        throws IOException
    {
        return sendRaw(SmtpCommand.COMMANDS[i], s, true);
    }

    public final int getReplyCode()
    {
        return replyCode;
    }

    public final int readResponseCode()
        throws IOException
    {
        readReply();
        return replyCode;
    }

    /**
     * Joins the lines with CRLF after each, the last included; later calls return the cached
     * string until the next reply is read, and before any reply it returns null.
     */
    public final String getReplyText()
    {
        if(!replyPending)
            return lastReply;
        StringBuffer sb = new StringBuffer(256);
        for(Enumeration enumeration = replyLines.elements(); enumeration.hasMoreElements();)
        {
            sb.append((String)enumeration.nextElement());
            sb.append("\r\n");
        }

        replyPending = false;
        lastReply = sb.toString();
        return lastReply;
    }

    /**
     * helo, ehlo, quit, data and reset choose their command text by index into
     * SmtpCommand.COMMANDS and use the spaced form.
     */
    public final int helo(String s)
        throws IOException
    {
        return sendCommand(0, s);
    }

    public int ehlo(String s)
        throws IOException
    {
        return sendCommand(14, s);
    }

    public final int quit()
        throws IOException
    {
        return sendCommand(15, null);
    }

    /**
     * Like rcptTo, uses the unspaced form, so the caller's argument is glued to the command text;
     * SmtpMailSender passes the address wrapped in angle brackets.
     */
    public final int mailFrom(String s)
        throws IOException
    {
        return sendCommandById(1, s, false);
    }

    public final int rcptTo(String s)
        throws IOException
    {
        return sendCommandById(2, s, false);
    }

    public final int data()
        throws IOException
    {
        return sendCommand(3, null);
    }

    public final int reset()
        throws IOException
    {
        return sendCommand(13, null);
    }
}
