package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SMTP client over SocketClient. Every command waits for its complete reply before returning, and
 * replyCode and replyLines hold only the most recent reply.
 */
public class SmtpProtocolClient extends SocketClient {

	//Variables
	protected int logId								= 0; // ID of this session in the conversation log, 0 when logging is off
	private StringBuffer commandBuffer;
	private BufferedReader reader;						//for reading from server
	BufferedWriter writer;							//for writing to server
	int replyCode;									//the last reply code
	private Vector replyLines;						//the memory loc for a reply
	private boolean replyCached;					//whether caching or not, helps with getReply...
	private String lastReply;						//the last thing read, if we did not cache, or we read more than once already

	private ProtocolCommandSupport commandSupport;


	public SmtpProtocolClient() {

		super();
		setDefaultPort(25);
		if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ||
			 LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL") ||
			 LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL")
		) {
			// logId is nonzero only if one of these debug categories was on when this client was
			// built. Every log call checks logId > 0, so turning a category on later logs nothing
			// for this instance.
			logId = SequenceGenerator.getInstance().nextId("SmtpClientLog");
		}

		commandBuffer = new StringBuffer();
		replyLines = new Vector();
		replyCached = false;
		lastReply = null;

		commandSupport = new ProtocolCommandSupport(this);

	}

	private int writeCommand(String verb, String args, boolean useOneSpace) throws IOException {

		// The buffer is reused for each command, so it is cleared first to keep the previous
		// command from being sent again.
		commandBuffer.setLength(0);
		commandBuffer.append(verb);

		if (args != null) {
			if (useOneSpace) commandBuffer.append(' ');
			commandBuffer.append(args);
		}
		// SMTP lines end in CRLF on every platform.
		commandBuffer.append("\r\n");

		String str = commandBuffer.toString();

		// Log the stuff to server
		if ( logId > 0 ) {
			if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ) {
				LoggingFW.log(10000,
						"SMTP_OUTBOUND_CONVERSATION", "[" + StringUtil.pad( "" + logId, 10, ' ' ) + "] S <-- " + str.trim() );
			}
		}

		writer.write(str);
		// Flush before reading the reply, or the command stays buffered and readLine blocks.
		writer.flush();

		if (commandSupport.getListenerCount() > 0) {
			commandSupport.fireCommandSent(verb, str);
		}

		// Each command reads exactly one reply, so callers must not read again unless the server
		// sends a second reply.
		readReply();

		return replyCode;

	}

	private int writeCommandById(int command, String args, boolean useOneSpace) throws IOException {
		String verb = SmtpCommand.COMMANDS[command];
		return writeCommand(verb, args, false);
	}


	private void readReply() throws IOException {

		int codeLength = 3;
		String receivedData;

		// Marks the cached text as stale so getReplyText rebuilds it from replyLines.
		replyCached = true; //will flush command on getReply
		replyLines.setSize(0);

		//loop and read till we have exhausted the replys
		if ( (receivedData = reader.readLine()) == null) throw new SMTPConnectionClosedException("Connection closed without indication.");

		if ( logId > 0 ) {
			if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ) {
				LoggingFW.log(10000,
						"SMTP_OUTBOUND_CONVERSATION", "[" + StringUtil.pad( "" + logId, 10, ' ' ) + "] C --> " + receivedData );
			}
		}

		int len = receivedData.length();
		// The reply code is the first three characters, so "25" is rejected.
		if (len < 3) {

			throw new MalformedServerReplyException
			                  ("Truncated server reply: " + receivedData);
		}

		try {
			// For example, "250-SIZE 1000" gives 250. Only the first line sets replyCode.
			String prefix = receivedData.substring(0, 3);
			replyCode = Integer.parseInt(prefix);
		} catch (NumberFormatException e) {

			throw new MalformedServerReplyException
					("Could not parse response code.\nServer Reply: " + receivedData);
		}

		//The exception above would have been thrown if could not convert...
		replyLines.addElement(receivedData);

		// A '-' after the code marks a multi-line reply
		if (len > 3 && receivedData.charAt(3) == '-') {
			String line;
			// Reads until a line has at least four characters, has no '-' in the fourth position
			// and starts with a digit. "250-A", "250 OK" stops at "250 OK", and a bare "250" keeps
			// the loop reading.
			do {

				line = reader.readLine();
				if (line == null ) throw new SMTPConnectionClosedException("Connection closed without indication.");

				if ( logId > 0 ) {
					if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ) {
						LoggingFW.log(10000,
								"SMTP_OUTBOUND_CONVERSATION", "[" + StringUtil.pad( "" + logId, 10, ' ' ) + "] C --> " + line );
					}
				}


				replyLines.addElement(line);

			} while ( (line.length() < (codeLength+1)) ||
	                 (line.charAt(codeLength) == '-') ||
	                 (!Character.isDigit(line.charAt(0))) );
		}

		if (commandSupport.getListenerCount() > 0) {
			commandSupport.fireReplyReceived(replyCode, getReplyText());
		}

		//okay, so lets check for 421 and such..
		if (replyCode ==421) {

			// All lines of the reply are stored, but the caller gets this exception instead of the
			// code.
			throw new SMTPConnectionClosedException("SMTP response 421 received.  Server closed connection.");

		}

	}

	//Overriding parant method
	@Override
	protected final void connectAction() throws IOException {

		super.connectAction();

		if ( logId > 0 ) {
			if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ) {
				LoggingFW.log(10000,
						"SMTP_OUTBOUND_CONVERSATION", "[" + StringUtil.pad( "" + logId, 10, ' ' ) + "] ************ New connection to: " + remoteHost );
			}
		}

		// ISO-8859-1 maps each byte to exactly one char and back. After connect returns, replyCode
		// holds the greeting's code.
		reader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
		writer = new BufferedWriter(new OutputStreamWriter(outputStream,  "ISO-8859-1"));

		//Read the first greeting, we are not careful here...
		readReply();

	}

	//Overriding parant method
	@Override
	public final void disconnect() throws IOException {

		super.disconnect();

		// A new connect() must create these streams again before any command is sent.
		reader = null;
		writer = null;

		lastReply = null;
		replyLines.setSize(0);
		// With replyCached false and lastReply null, getReplyText returns null until the next
		// reply.
		replyCached = false;

		if ( logId > 0 ) {
			if ( LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") ) {
				LoggingFW.log(10000,
						"SMTP_OUTBOUND_CONVERSATION", "[" + StringUtil.pad( "" + logId, 10, ' ' ) + "] ~~~~~~~~~~~~ Connection Terminated ( " + (System.currentTimeMillis() - connectTime) + ")" );
			}
		}

	}

	//Protocol Commands
	///////////////////////////////////////////////////////////////////////////
	public final int sendIndexedCommand( int cmd, String args ) throws IOException {
		// An index outside SmtpCommand.COMMANDS throws ArrayIndexOutOfBoundsException.
		return writeCommand(SmtpCommand.COMMANDS[cmd], args, true);
	}

	//Reply related stuff
	///////////////////////////////////////////////////////////////////////////
	public final int getReplyCode() { return replyCode; }

	/**
	 * Reads another reply without sending a command, as happens after the message body.
	 */
	public final int readResponseCode() throws IOException {
		readReply();
		return replyCode;
	}

	public final String getReplyText() {

		// The first call after a reply builds the text, with CRLF after each line. Later calls
		// return that same string.
		if (!replyCached) return lastReply;

		StringBuffer sb = new StringBuffer(256);
		for(Enumeration e = replyLines.elements();e.hasMoreElements();) {
			sb.append( (String)e.nextElement() + "\r\n" );
  	    }

  	    replyCached = false;
  	    lastReply = sb.toString(); //save this for further use
  	    return lastReply;

	}

	//Actual protocol commands
	///////////////////////////////////////////////////////////////////////////

	public final int helo( String helo ) throws IOException
					{ return sendIndexedCommand(0, helo); }

	/**
	 * writeCommandById joins verb and argument with no space between them.
	 */
	public final int mailFrom( String sender ) throws IOException
					{ return writeCommandById(1, sender, false);}

	public final int rcptTo  ( String rcpt   ) throws IOException
					{ return writeCommandById(2, rcpt  , false);}

	public final int data() throws IOException
					{ return sendIndexedCommand(3, null); }

	public final int quit() throws IOException
					{ return sendIndexedCommand(13, null); }

}
