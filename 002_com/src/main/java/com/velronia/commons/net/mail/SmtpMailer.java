/*
 * Builds, sends and parses email messages with JavaMail, and also relays raw messages over a
 * separate SMTP client. For composed mail, sendEmail, sendEmailWithOptions and
 * sendEmailWithAttachments pass through buildMessageWithAttachments, buildMessage and
 * attachAll/attachFiles, then reach sendToAllRecipients and sendMessage, all using the one Session
 * the constructor creates through initSession. For raw mail, sendRawMessage either sends through
 * an instance built from credentials carried in an X-SMCustomAuth header, or delivers to each
 * recipient separately through sendRawTo and sendViaServer with SmtpMailSender. For parsing,
 * getMessageText calls collectMessageParts, which walks the MIME tree with the recursive
 * collectPart and records each part as a MailAttachment numbered like 1, 1.2, 1.2.1. The from
 * name, from address and HTML charset are instance state read when a message is built, so their
 * setters must be called before sending.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.ant.SmtpReply;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MxLookup;
import com.velronia.commons.util.net.NetworkState;
import com.velronia.commons.util.net.smtp.SmtpMailSender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

import lombok.SneakyThrows;

/**
 * Sends and parses emails using the JavaMail API.
 */
public class SmtpMailer implements SmtpBypassConfig {


	/**
	 * Opens a fresh transport and reports the outcome as a code: 1 connected, 2 credentials
	 * rejected, 3 any other MessagingException, 4 any other exception; for codes 2 to 4 the reason
	 * is appended to err. A ttype of 1 turns on STARTTLS over plain smtp, 2 uses the smtps
	 * protocol, and any other value uses plain smtp.
	 */
	public static int testConnection(String host, int port, String user, String pw, int ttype,
			StringBuffer err) {

		Properties props;
		Session session;
		Transport transport = null;

		props = new Properties();
		// Authentication is always requested, so the connect call below logs in with user and pw.
		props.setProperty("mail.smtp.auth", "true");
		try {
			if(ttype == 1) props.setProperty("mail.smtp.starttls.enable", "true");
			session = Session.getInstance(props, null);
			if (ttype == 2) {
				transport = session.getTransport("smtps");
			}
			else {
				transport = session.getTransport("smtp");
			}
			transport.connect(host, port, user, pw);
			return 1;

		} 
		catch (AuthenticationFailedException sme) {
			// An AuthenticationFailedException may carry no message, so a fixed text is used then.
			err.append(sme.getMessage() == null ? "Authentication failed" : sme.getMessage());
			return 2;
			
		}
		catch (MessagingException me) {
			StringBuffer sb = new StringBuffer();
			sb.append(me.getMessage()); 
			// The nested exception usually holds the network cause; when there is none,
			// append(Object) writes the word null.
			sb.append("\r\n").append(me.getNextException());
			err.append(sb.toString());
			return 3;
			
		}
		catch (Exception me) {
			err.append(me.getMessage());
			return 4;
		}
		finally {
			try {
				// Closing in finally releases the connection whether the connect succeeded or
				// failed; an error while closing is dropped so the return code stands.
				if(transport != null) transport.close();
			}
			catch(MessagingException ee) {
				// ignore
			}
		}
	}

	/**
	 * Converts one, comma separated string of email addresses, to an array of 
	 * InternetAddress objects. 
	 * @param addresses The comma separated list of email addresses
	 * @return An array of InternetAddress objects, or null if parsing fails.
	 */
	public static InternetAddress[] parseAddresses(String addresses) {
		try {
			// Strict parsing applies RFC 822 syntax to the comma separated list; any exception,
			// whatever the input, gives null instead of an array.
			return InternetAddress.parse(addresses, true);
		}
		catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the domain part of an email address. Returns an empty string if the email address is null or
	 * has zero length, or if there is no "@" sign in the email address.
	 * @param forAddress Email address for which the domain is desired
	 * @return The domain part of the given email address
	 */
	public static String getDomainOf(String forAddress) {
		if(forAddress == null || forAddress.trim().length() == 0) {
			return "";
		}
		
		try {
			InternetAddress a = new InternetAddress(forAddress);
			forAddress = a.getAddress();
		}
		catch(AddressException h) {
			// ignore
		}
	
		int pos;
		if((pos = forAddress.indexOf("@")) < 0){
			return "";
		}
		return forAddress.substring(pos+1, forAddress.length());
	}

	/*
	 * Extracts the boundary parameter from a content type, without quotes and the equal sign.
	 */
	private static String getBoundary(String contentType) {
		// A quick substring check skips the tokenizing when no boundary parameter can be present.
		if (contentType == null || contentType.toLowerCase().indexOf("boundary") < 0) {
			return "";
		}

		// The content type is split on semicolons and the first token starting with boundary, in
		// any case, is used.
		TokenList list = new TokenList(contentType, ";");
		for (int i = 0; i < list.size(); i++) {
			String s;
			if((s = list.getToken(i).trim()).trim().toLowerCase().startsWith("boundary")) {
				// Example: the token boundary="abc" loses the keyword to give ="abc", equals signs
				// and quotes become spaces, and the trim leaves abc.
				s = s.substring("boundary".length());
				s = CommonUtils.replace(s, "=", " ");
				s = CommonUtils.replace(s, "\"", " ");
				s = CommonUtils.replace(s, "\'", " ");
				return s.trim();
			}
		}
		return "";
	}
	
	/**
	 * Extracts the local part of the email address. 
	 * @param emailAddress An email address such as someone@example.com
	 * @return The local part of the email address, someone in the above example.
	 */
	public static String getLocalPart(String emailAddress) {
		// A blank address gives an empty string; an address with no @ is returned whole.
		if(emailAddress == null || emailAddress.trim().length() == 0) {
			return "";
		}
	
		int pos;
		if((pos = emailAddress.indexOf("@")) < 0){
			return emailAddress;
		}
		return emailAddress.substring(0, pos);
	}
	
	/**
	 * Returns text of a message - text that is meant to be readible as it is. Returns an empty
	 * string for a null message and an error text if the parts cannot be collected.
	 * @param msg
	 * @return Text of a message. 
	 */
	public static String getMessageText(MimeMessage msg) {
		// A null message yields an empty string rather than an error.
		if(msg == null) return "";
		
		StringBuffer sb = new StringBuffer(1024 * 16);
		Vector v = new Vector(20, 20);
		try {
			// Every part is collected in depth-first order into v before any text is joined.
			collectMessageParts(msg, v, false);								// Collect all parts - text, HTML, attachments
			// The value each entry returns from getName is appended in collection order, with no
			// separator between parts.
			for(int i=0; i<v.size(); i++) sb.append(((MailAttachment) v.elementAt(i)).getName());
		}
		catch(VelroniaException h) {
			// A collection failure is logged at level 30000 and returned to the caller as text
			// instead of being thrown.
			LoggingFW.log(30000, "JavaMailWrapper", h.getMessage(), h);
			return "Internal error occurred. " + h.getMessage();
		}
		return sb.toString();
	}
	
	/*
	 * Collects all parts (bodyparts) from a Part.  
	 * A part can recursively have more parts associcated with it. 
	 */
	private static void collectPart(Part part, Vector parts, boolean hideNonText, String partId, String preBoundary, boolean isPlain) throws VelroniaException {
		
		// parts is the output shared by the whole recursion; every branch appends to it, so its
		// order follows a depth-first walk of the MIME tree.
		if(parts == null) 
			throw new VelroniaException("Vector \"parts\" is null. Cannot continue.");
		
		Object obj;
		try {
			
			// Children of a multipart are numbered from 1 under this part's id, so a part with id
			// 2 yields children 2.1, 2.2 and so on.
			int counter = 1;									// Contains a counter for the number of parts visited, like 1,2,3 etc.
			String contentType = part.getContentType();			// Content type of the part
			
			// The boundary of this part's content type is handed to each child call.
			String boundary = getBoundary(contentType);
			
			try {
				// getContent decodes using Content-Transfer-Encoding; when that fails with an
				// IOException the undecoded stream is used instead, and it then goes through the
				// InputStream branch below.
				obj = part.getContent();
			}
			catch(java.io.IOException ioe) {																// Garbage transfer encoding 
				if(part instanceof MimeBodyPart) 
					obj = ((MimeBodyPart) part).getRawInputStream();
				else {
					obj = part.getInputStream();
				}
			}
			
			// The header array is null when the part has no Content-Transfer-Encoding header,
			// which the loops below check for.
			String[] transferEncoding = part.getHeader("Content-Transfer-Encoding"); 			// Content-Transfer-Encoding		
			
			if (obj instanceof String) {

				MailAttachment mp;
				
				// HTML strings are stored with MODE_ATTACHMENT and any other string with mode 0,
				// both numbered as the first child of partId.
				if(contentType != null && contentType.toLowerCase().startsWith("text/html")) 
					mp = new MailAttachment(MailAttachment.MODE_ATTACHMENT, (String) obj, makePartNumber(partId, 1));
				else 
					mp = new MailAttachment(0, (String) obj, makePartNumber(partId, 1));
				// The part's file name, which is null when absent, is stored as the entry's
				// content id.
				mp.setContentId(part.getFileName());
				mp.collectHeaders(part);
				part.getHeader("Content-ID");
				
				if(hideNonText == true) {
					int mode = MailAttachment.MODE_HIDDEN;
				}
				
				if (transferEncoding != null) {
					for (int i = 0; i < transferEncoding.length; i++) {
						if(transferEncoding[i].toLowerCase().indexOf("base64") != -1 && mp.getContentId() != null) {
							mp.getContentId().trim().length();
						}
					}
				}

				// The entry is added only after its headers have been copied, so each entry
				// carries its own part's headers.
				parts.addElement(mp);
				
			/*
			 * A MultiPart is a collection of BodyParts. Simple recursion is used here to get all the parts. 
			 */
			} else if ((obj instanceof Multipart) == true) {
					
				String subType;
				Multipart mp = (Multipart) obj;
				int count = mp.getCount();
				
				subType = mp.getContentType();
				// The flag is reset for every multipart and set only for multipart/alternative, so
				// each child sees the setting of its direct parent.
				hideNonText = false;
				
				if(subType.toLowerCase().indexOf("multipart/alternative") >= 0) {	
					hideNonText = true;
				}
				
				// An entry with empty text and the multipart's own id is added before the
				// children, so the list still shows where each container sits in the tree.
				MailAttachment placeholder = new MailAttachment(0, "", partId);
				mp.getContentType();
				placeholder.collectHeaders(part);
				parts.addElement(placeholder);
				
				/*
				 * A Multipart part will have more parts associated with it...it can have recursive Multiparts too!
				 */
				for(int i=0; i<count; i++) 
					collectPart(mp.getBodyPart(i), parts, hideNonText, makePartNumber(partId, counter++), boundary, isPlain);
				
			} 
			/*
			 * A message embedded as a part, for example a forwarded email.
			 */
			else if (obj instanceof MimeMessage) {

				// An embedded message is unwrapped one level; a String body becomes a single entry
				// and a Multipart body is walked without an entry for the container itself. Other
				// body types add nothing.
				MimeMessage mm = (MimeMessage) obj;
				obj = mm.getContent();
				// The class of the embedded content is logged at level 10000, before the branches
				// below test it.
				LoggingFW.log(10000, "JavaMailWrapper", obj.getClass().getName());
				
				if (obj instanceof String) {
					MailAttachment mp = new MailAttachment(0, (String) obj, makePartNumber(partId, 1));
					
					contentType = part.getContentType();
					mp.setContentId(part.getFileName());
					mp.collectHeaders(part);
					part.getHeader("Content-ID");
					
					parts.addElement(mp);
					return;
					
				} 
				else if (obj instanceof Multipart) {
					
					Multipart mp = (Multipart) obj;
					int count = mp.getCount();
					
					String subType = mp.getContentType();
					// As above, only multipart/alternative sets the flag for the children.
					hideNonText = (subType.toLowerCase().indexOf("multipart/alternative") >= 0) ;
					
					for (int i = 0; i<count; i++) {
						collectPart(mp.getBodyPart(i), parts, hideNonText, makePartNumber(partId, counter++), boundary, isPlain);
					}	
					return;
				}
				
			} 
			/*
			 * Mime type text/plain (and perhaps other types) may show up as InputStream. So, we download it. 
			 */
			else if(obj instanceof InputStream) {

					// Only textual streams are read into a string here; this branch relies on the
					// part having a content type.
					if((contentType.indexOf("text/")>=0)) {
						
						InputStream input = (InputStream) obj;

						int number;
						// The stream is read in 2048-byte chunks; a read error is logged and ends
						// the loop, keeping whatever was read so far.
						byte[] data = new byte[2048];
						StringBuffer sb = new StringBuffer();
						for(;;){
							try {
								if((number = input.read(data)) == -1) break;
							}
							catch(IOException ioe) {
								LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
								break;
							}
							// Only the bytes actually read are converted, using the platform
							// default charset; e.g. a 5000-byte stream can arrive as 2048, 2048
							// and 904 bytes.
							if(number < 2048){
								sb.append(new String(data, 0, number));
								continue;
							}
							sb.append(new String(data));
						}

						MailAttachment mp = new MailAttachment(0, sb.toString(), makePartNumber(partId, 1));
						mp.setContentId(part.getFileName());				// Filename will return null if its not specified
	
						String[] cid = null;
						mp.collectHeaders(part);
						cid = part.getHeader("Content-ID");
						
						if (transferEncoding != null) {
			    			for (int i = 0; i < transferEncoding.length; i++) {
		    					if(transferEncoding[i].toLowerCase().indexOf("base64") != -1 && mp.getContentId() != null) {
		    						mp.getContentId().trim().length();
		    					}
		    				}
						}
	
						parts.addElement(mp);
					return;
				}

				// Other attachments are included as-is
				MailAttachment mp;

				// Any other stream becomes an inline entry with empty text; its content id comes
				// from getSafeFileName, which returns a marker name when the file name cannot be
				// parsed.
				mp = new MailAttachment(MailAttachment.MODE_INLINE, "", makePartNumber(partId, 1));
				mp.setContentId(getSafeFileName(part));

				mp.collectHeaders(part);							// First of all collect the headers
				part.getHeader("Content-ID");
				
				// collectMessageParts always passes false for isPlain and the recursion passes it
				// on unchanged, so calls started from there stop here with only the headers
				// recorded.
				if(!isPlain) {
					mp.setName("");
					parts.addElement(mp);
					return;
					
				}

				// getSize returns -1 when the size is not known; such a part is only logged and no
				// entry is added.
				int size = part.getSize();
				if (size >= 0) {
					byte[] bb = mp.allocateData(size);
					// The buffer comes from the entry itself; a result of -1 means decoding
					// failed, so the transfer encoding header is removed and the bytes are read
					// again from getInputStream.
					int number = CommonUtils.readFully((InputStream) part.getContent(), bb);

					if(number == -1) {				// GARBAGE ENCODING 
						part.removeHeader("Content-Transfer-Encoding"); 
						number = CommonUtils.readFully(part.getInputStream(), bb);
					}
					
					// Copy the bytes read into a buffer of the actual size
					if (number != -1 && number != bb.length) {
						// When fewer bytes arrived than the size promised, a buffer of the exact
						// count is allocated and the bytes read are copied into it.
						byte dd[] = mp.allocateData(number);
						System.arraycopy(bb, 0, dd, 0, number);
					}
					
					// For text types the bytes are also stored as the entry's name, decoded with
					// the platform default charset.
					if (contentType != null && contentType.toLowerCase().startsWith("text")) {
						mp.setName(new String(bb));
					}
					parts.addElement(mp);
					
				} 
				else {
					LoggingFW.log(10000, "JavaMailWrapper", "Unable to determine part size");
				}
				
			}	
		}
					
		catch (IOException ioe) {
			// Both kinds of JavaMail failure are wrapped in VelroniaException with the original
			// cause kept.
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
			
	    catch (MessagingException me) {
	    	throw new VelroniaException(me.getMessage(), me);
	    }
	}
	
	/**
	 * Collects message parts of the given message object.
	 */
	private static int collectMessageParts(Message msg, Vector parts, boolean isPlain) throws VelroniaException {

		Object obj;

		try {
			// Top-level parts are numbered 1, 2, 3 through makePartNumber with an empty prefix.
			int counter = 1;
			try {
				obj = msg.getContent();
			}
			catch(java.io.IOException ioe) {																// Garbage transfer encoding 
				// When the declared encoding cannot be decoded, the message itself is changed: the
				// encoding becomes 8bit and the content type keeps only the type, e.g.
				// "text/plain; charset=x" becomes "text/plain".
				LoggingFW.log(10000, "JavaMailWrapper", "Orginal transfer encoding was garbage. It was changed to 8bit. Error message: " + ioe.getMessage());
				msg.setHeader("Content-Transfer-Encoding", "8bit");
				String s = msg.getContentType();
				if(s != null && s.indexOf(";") > 0) msg.setHeader("Content-Type", s.substring(0, s.indexOf(";")));		// Keep only the type, drop the parameters
				// A second failure here is not caught locally and leaves as a VelroniaException
				// from the outer handlers.
				obj = msg.getContent();
			}
			
			if (obj instanceof Multipart) {
				
				Multipart mp = (Multipart) obj;
				String subType = mp.getContentType();
				
				// The flag becomes true only for multipart/alternative and is passed as the
				// hideNonText argument of collectPart, while that method's own isPlain argument is
				// always false.
				isPlain = (subType.toLowerCase().indexOf("multipart/alternative") >= 0);

				String boundary = getBoundary(mp.getContentType());

				/*
				 * A part can recursively have more parts associated with it. For example, if you get an email with an attachment, it comes as a
				 * multipart mail. But if you forward it, thats a multipart too. In other words a multipart has multiparts.
				 */
				try {
					
					for (int i = 0; i < mp.getCount(); i++) {
					
						try {
							// makePartNumber with an empty prefix gives "1" for the first body
							// part.
							collectPart(mp.getBodyPart(i), parts, isPlain, makePartNumber("", counter++), boundary, false);			// Note the body part number starts at 1
						}
						
						catch(VelroniaException se) {
							// A part that fails is logged and replaced by an inline entry with the
							// content id TRICKY_FILE_NAME.BAD, so the remaining parts are still
							// collected.
							LoggingFW.log(10000, "JavaMailWrapper", "Unable to extract contents of an email" + se.getMessage());
							MailAttachment mp2 = new MailAttachment(MailAttachment.MODE_INLINE, "", "");
							mp2.setContentId("TRICKY_FILE_NAME.BAD");
							parts.add(mp2);
						}
					}
				}
				
				catch(MessagingException me) {
					// If the part count or a body part cannot be read, -1 is returned and the
					// entries collected so far stay in parts.
					LoggingFW.log(10000, "JavaMailWrapper", 
							"Unable to get body part - Content type is " + mp.getContentType() + ". Message: " + me.getMessage());
					return -1;
				}
			
			} 
			else {
				// A message that is not multipart is handled as a single part numbered 1.
				collectPart(msg, parts, false, makePartNumber("", counter++), "", false);
			}
		} 
		
	    catch (IOException ioe) {
	    	throw new VelroniaException(ioe.getMessage(), ioe);
		}
	    catch (MessagingException me) {
	    	throw new VelroniaException(me.getMessage(), me);
	    }
	    // The count includes any entries the caller put into parts beforehand.
	    return parts.size();
	}
	
	/*
	 * Generates the next body part number
	 */
	private static String makePartNumber(String partId, int counter) {
		
		// partId must not be null; a blank prefix gives the bare counter, e.g. "" and 3 give "3",
		// while "1.2" and 3 give "1.2.3".
		if(partId.trim().length() == 0) return String.valueOf(counter);
		return partId + "." + counter;
	}
	
	/*
	 * An e-mail must have "@" in it to be a valid e-mail. A simple check is done here....
	 */
	public static boolean isValidEmail(String address2check) {
		if(address2check != null && address2check.indexOf("@")!= -1) {
			try {
				InternetAddress.parse(address2check, true);
				return true;
			}
			catch(AddressException ae) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the part's file name, or null when it has none; when the name cannot be parsed it
	 * returns TRICKY_FILE_NAME.BAD so the message can still be listed, and for other messaging
	 * errors it also logs each header with the disposition.
	 */
	private static String getSafeFileName(Part part) {
		
		String fileName;
		try {
			fileName = part.getFileName();																	// Filename will return null if its not specified
		}
		catch(ParseException pe) {
			fileName = "TRICKY_FILE_NAME.BAD";
			LoggingFW.log(10000, "JavaMailWrapper", "Unable to parse attached file name. " + pe.getMessage()); 		// So that the message can still be displayed
		}
		catch(MessagingException me) {
			fileName = "TRICKY_FILE_NAME.BAD";
			// Any failure while logging the headers is caught, so the marker name is still
			// returned.
			try {
				String disposition = part.getDisposition();	
				Enumeration e = part.getAllHeaders();
				while(e.hasMoreElements()) {
					String header = (String) e.nextElement();
					LoggingFW.log(10000, "JavaMailWrapper", 
						header + ", disposition = " +disposition);
				}
			}
			catch(Throwable t) {
				LoggingFW.log(10000, "JavaMailWrapper",
					"Unable to parse headers. " + t.getMessage());
			}
		}			
		return fileName;
	}
	
	/**
	 * Strips a particular header from the raw content sent to it.
	 * @param header_value The header to strip
	 * @param content The actual content to work with
	 * @return The content without the header, or the unchanged content if it cannot be parsed
	 */
	private static String stripHeader(String header_value, String content) {
		// A null input gives null. The text is read as a header block with InternetHeaders, every
		// header of the given name is removed, and each remaining non-blank line is trimmed and
		// ended with CRLF; reading stops at the first blank line, so only headers appear in the
		// result.
		if(content == null) return null;
		
		StringBuffer newContent = new StringBuffer(content.length());
		InternetHeaders header;
		String s;
		try {
			header = new InternetHeaders(CommonUtils.toInputStream(content));
			header.removeHeader(header_value);
			Enumeration e = header.getAllHeaderLines();
			while(e.hasMoreElements()) {
				if((s = (String) e.nextElement()) != null && s.trim().length() > 0){
					newContent.append(s.trim()).append("\r\n");
				}
			}
		}
		catch(MessagingException me) {
			LoggingFW.log(40000, "JavaMailWrapper", me.getMessage(), me);
			// If the text cannot be parsed as headers, the error is logged at level 40000 and the
			// input is returned unchanged.
			return content;
		}
		return newContent.toString();
	}
	
	/**
	 * Removes the header indicating the recipients of the email.
	 * @param content The raw bytes of the email
	 * @return The modified string
	 */
	public static String stripRecipientHeader(String content) {
		// Null and empty strings are returned as they are, before any parsing is tried.
		if(content == null || content.length() == 0) return content;
		return stripHeader("X-SMRecipient", content);
	}
	
	/**
	 * Writes an email message to a file.
	 */
	public static void writeMessageToFile(MimeMessage msg, File destFile) throws IOException, MessagingException {
		
		FileOutputStream fos;
		// The whole MIME message, headers and body, is written, replacing any existing content of
		// destFile.
		fos = new FileOutputStream(destFile);
		msg.writeTo(fos);
		fos.close();

	}
	
	/**
	 * Sends a raw message to its recipients, either through the server named in the custom
	 * authentication header or through the MX host of each recipient.
	 * @param smartHost The server that should send out an email
	 * @param email The RawMail object that contains the true <i>raw</i> email
	 * @param iterateMX Not used
	 * @return true once the email was sent
	 */
	@SneakyThrows
	public static boolean sendRawMessage(String smartHost, RawMail email,
			boolean iterateMX) {

		// The marker checks below are plain substring searches on the header text, so a marker
		// name appearing anywhere in it selects that branch.
		String rawContent = email.getHeaderText();
		
		String MARKER = "X-SMCustomAuth";

		// Custom-credential branch: the host, port, login and security options come from the email
		// itself and are sent through JavaMail; invalid credentials end in a VelroniaException.
		if((rawContent.indexOf(MARKER) >= 0)){
			
			CustomCredentials cc = new CustomCredentials(email);
			
			if(cc.isValid()){
				// Authentication is requested only when a non-blank user name is present.
				boolean authenticate = (cc.getUsername() != null && cc.getUsername().trim().length()>0);		// Sender wants authentication
				String token = cc.getHost();
				// The port is added only when it is not 25, e.g. host relay.example with port 587
				// gives "relay.example:587", which the constructor splits again.
				if(cc.getPort() != 25) token += ":" + cc.getPort();
				
				SmtpMailer jmw = new SmtpMailer(token, cc.getUsername(), cc.getPassword(), authenticate, cc.isStartTlsEnabled(), cc.isSslEnabled());
				// The marker header is removed before getData is read for parsing below.
				email.removeHeader(MARKER);
				boolean initialStatus = false;
				String summary = null;
				InternetAddress[] recps = null;
				MimeMessage msg = null;
				try {
					msg = jmw.parseMessage(email.getData());
					if(msg == null) {
						throw new VelroniaException("Unable to create MimeMessage from raw bytes");
					}
					
					String fromAddress, subject;
				
					try {
						// The first From address and the subject only feed the log summary; if
						// X-SMRecipient headers exist, each value becomes one recipient and
						// replaces the message's own recipients. A MessagingException here sets
						// both summary fields to "Error".
						fromAddress = msg.getFrom().length > 0 ? msg.getFrom()[0].toString() : "NO_SENDER"; 
						subject		= msg.getSubject();

						String hvalue[];
						if((hvalue = msg.getHeader("X-SMRecipient")) != null ) {
							recps = new InternetAddress[hvalue.length];
							for(int i=0; i<hvalue.length; i++) {
								recps[i] = new InternetAddress(hvalue[i]); 
							}
						}
					}
					catch(MessagingException mre) {
						fromAddress = "Error";
						subject = "Error";
					}
				
					/*
					 * If the header with the recipients is found, send the email to all the recipients listed in it.
					 * Otherwise, send it to the recipients of the message itself.
					 */
					summary = token + ", " + fromAddress + ", " + subject;
					
					// With no recipient header, getAllRecipients supplies the To, Cc and Bcc
					// addresses of the message.
					if(recps == null) {
						jmw.sendToAllRecipients(msg);
					}
					else {
						jmw.sendMessage(msg, recps);
					}
				}
				
				catch(Throwable t) {
					
					// initialStatus is still false whenever this handler runs, so a failure is
					// logged as FAILURE, with a null summary if it happened before the summary was
					// built, and the throwable is rethrown; @SneakyThrows lets checked exceptions
					// pass without a throws clause.
					if(initialStatus == true) {
						LoggingFW.log(10000, "SMART_HOST", "[SUCCESS] " + summary);
					}
					else {
						LoggingFW.log(10000, "SMART_HOST", "[FAILURE] " + summary);
					}
					throw t;
				}
				initialStatus = true;
				
				// Success is logged with host, sender and subject, and the method ends without
				// reaching the relay path below.
				LoggingFW.log(10000, "SMART_HOST", "[SUCCESS] " + summary);
				return true;
			}
			else {
				/*
				 * Custom header was found and it was invalid
				 */
				throw new VelroniaException("Credentials in the custom header are not valid");
			}
		}
		
		/*
		 * See if there is a special header to tell us which host to send it to
		 * X-SMDestinationServer
		 */
		String destinationHost = null;
		// An explicit destination server in the headers replaces the MX lookup below.
		if(rawContent.indexOf("X-SMDestinationServer") >= 0) {
			destinationHost = RawMail.getHeader2(rawContent, "X-SMDestinationServer");
		}
		
		// This instance is built only for its session, which parseMessage needs; it is never used
		// to send.
		SmtpMailer risky = new SmtpMailer("", "", "", false);								// Only to parse the content
		MimeMessage msg = risky.parseMessage(email.getData());
		boolean recipientHeaderFound = false;
		try {

			String tempArr[];
			Address addressArr[];
			tempArr = msg.getHeader("X-SMRecipient");
			// parseRecipients returns null when the header is missing or none of its values parse;
			// only then are the To recipients used, without Cc or Bcc.
			if((addressArr = parseRecipients(tempArr)) == null) {			// This function removes invalid recipients
				addressArr = msg.getRecipients(Message.RecipientType.TO);
			}
			else {
				recipientHeaderFound = true;
			}
			
			/*
			 * If the email has no recipient, then why send it.
			 */
			if(addressArr == null) 
				throw new JavaMailWrapperSendException(1, 1002, "No recipient specified for the email");
			
			// From and Sender are read separately; a failure leaves both null, which the checks
			// below allow for.
			Address fromAddress[] = null;
			Address sender = null;
			try {
				fromAddress = msg.getFrom();
				sender = msg.getSender();
			}
			catch(MessagingException mre) {
				// ignore
			}
			String mailFrom = "";
			
			// MAIL FROM starts as the bare address of the first From entry, or empty if it cannot
			// be parsed.
			if(fromAddress != null && fromAddress.length > 0){
				
				/*
				 * Use the bare address of the sender (from) as the Mailfrom
				 */
				String add = fromAddress[0].toString();
				try {
					InternetAddress a = new InternetAddress(add);
					mailFrom = a.getAddress();
				}
				catch(AddressException e) {
					mailFrom =  "";
					LoggingFW.log(10000, "JavaMailWrapper", e.getMessage());
				}
				catch(Exception e) {
					mailFrom =  "";
					LoggingFW.log(10000, "JavaMailWrapper", e.getMessage());
				}
			}
			/*
			 * Sender header was found. Use the sender address.
			 */
			if(sender != null && isValidEmail(sender.toString())) {
				
				// A valid Sender header takes precedence over From for MAIL FROM.
				String add = sender.toString();
				try {
					InternetAddress a = new InternetAddress(add);
					mailFrom = a.getAddress();
				}
				catch(Exception e) {
					// ignore me
				}
			}
													
			/*
			 * check if there is a MAILING LIST to use for bounce tracking
			 */
			String mailingListName = msg.getHeader("X-SM_MAILING_LIST", ",");
			// A mailing list header, with multiple values joined by commas, replaces MAIL FROM
			// entirely.
			if(mailingListName != null && mailingListName.length() > 0) {
				mailFrom = mailingListName;
			}
			
			String trackingTag = msg.getHeader("X-SM_TRACK_RETURN", ",");
			if(trackingTag != null && trackingTag.trim().length() != 0) {
				String functions = "JavaMailWrapper";
				if(trackingTag.indexOf('-') >= 0 || trackingTag.indexOf('@') >= 0) {
					// A tag with a dash or @ is only logged, with a stack trace at level 40000; it
					// is still used.
					LoggingFW.log(40000, functions, "X-SM_TRACK_RETURN header cannot have a dash or @ symbol. ", new Throwable());
				}
				mailFrom = mailFrom != null && mailFrom.trim().length() != 0
						? "smTrack=" + trackingTag + "-" + mailFrom : mailFrom;
			}
			
			InternetAddress internetAddress = null;
			// Each recipient gets its own delivery through sendRawTo with the same MAIL FROM.
			for(int i=0; i<addressArr.length; i++) {
				internetAddress = (InternetAddress) addressArr[i];
				
				// Network state is refreshed before every recipient, before any lookup is made.
				NetworkState.getInstance().refresh();
				
				// destinationHost keeps its value across iterations, so once set by the header or
				// the first lookup it is reused; it only gates the send and names the server in
				// the log, while sendRawTo chooses the route itself.
				if(destinationHost == null) {
					destinationHost = MxLookup.findMxHostBasedOnSmtp(smartHost, getDomainOf(internetAddress.getAddress()));
				}
				
				/*
				 * No mx record or domain found
				 */
				if(destinationHost == null || destinationHost.trim().length() == 0) {
	
					// Both outcomes throw with code 1003; only the first constructor argument
					// differs, depending on the smtp.mxfailure.fatal system property.
					boolean fatal = System.getProperty("smtp.mxfailure.fatal", "false").equals("true");
					if(fatal == true) 
						throw new JavaMailWrapperSendException(1, 1003, "No MX record found for "+getDomainOf(internetAddress.getAddress()));
					else
						throw new JavaMailWrapperSendException(2, 1003, "No MX record found for "+getDomainOf(internetAddress.getAddress()));
				}
				else {				
					// Unless smtp.smheader.include is set to something other than false, the
					// recipient header text is removed and the result passed to appendHeader
					// before sending.
					if(recipientHeaderFound && System.getProperty("smtp.smheader.include", "false").equals("false")) {
						String hText = email.getHeaderText();
						hText = stripRecipientHeader(hText);
						email.appendHeader(hText);
					}
					sendRawTo(email, internetAddress.getAddress(), mailFrom);
					LoggingFW.log(10000, "JavaMailWrapper", "Successfully sent an email to " + internetAddress.getAddress() + " using " + destinationHost + " as SMTP server");
				}
			}
		}
		catch(MessagingException me) {
			// A MessagingException from header or recipient access is rethrown as a send exception
			// with codes 2 and 1001.
			throw new JavaMailWrapperSendException(2, 1001, me.getMessage(), me);
		}
		
		return true;
	}
	
	/**
	 * Sends a raw email to one recipient using the SmtpMailSender for delivery.
	 * @param raw - the raw email content
	 * @param oneRecipient - only one recipient
	 * @param mailFrom - Mailfrom to use for the SMTP protocol
	 * @return true
	 */
	public static boolean sendRawTo(RawMail raw, String oneRecipient,	String mailFrom) {
		// No server and no credentials are passed, so sendViaServer takes its route from the
		// X-SMDestinationServer header or from the recipient's domain.
		return sendViaServer(null, raw, oneRecipient, mailFrom, null, null);
	}
	
	/*
	 * This method contains a new implementation - no Java Mail is involved
	 */
	private static boolean sendViaServer(String oneServer, RawMail raw, String oneRecipient, String mailFrom, String username, String password) {
		
		// Routing: a header value host:port is used only when both host and port pass validation,
		// a value without a colon only when it is a valid host, and otherwise the recipient's
		// domain is used.
		SmtpMailSender sender = new SmtpMailSender();
		String content = raw.getHeaderText();
		if(content.length() > 0) {
			InternetHeaders headers;
			try {
				String override;
				headers = new InternetHeaders(CommonUtils.toInputStream(content));
				// With a null delimiter getHeader returns only the first value, and the colon must
				// come after position 0.
				if((override = headers.getHeader("X-SMDestinationServer", null)) != null && override.indexOf(':') > 0) {
					
					// Use only if both parts appear  correct
					TokenList tl = new TokenList(override, ":");
					// Example: "relay.example:2525" splits into "relay.example" and "2525", and
					// both must be valid for the value to be used.
					if(CommonUtils.isValidHost(tl.getToken(0)) && CommonUtils.isValidPort(tl.getToken(1))) {
						oneServer = override;
					}
					
				}
				else if(CommonUtils.isValidHost(override)) {
					oneServer = override;
				}
				// The header is removed whenever present, even when its value was rejected, so it
				// is not sent on.
				if(override != null) raw.removeHeader("X-SMDestinationServer");
				
			}
			catch(MessagingException me) {
				// ignore
			}
		}
	
		if(oneServer == null || oneServer.trim().length() == 0) {
			// No usable server: SmtpMailSender delivers using the recipient's domain; otherwise it
			// sends to the given host.
			sender.sendToDomain(raw, oneRecipient, mailFrom);
		}
		else {
			sender.sendToHost(oneServer, raw, oneRecipient, mailFrom);
		}
		return true;
	}

	/**
	 * Parses the recipients contained as header values.
	 * @param tempArr - header values, in the format John Doe <jdoe@example.com>, June Doe <jdoe2@example.com>, otherwise comma separated to form an array.
	 * @return The parsed addresses, or null if none could be parsed
	 */
	public static Address[] parseRecipients(String tempArr[]) {
		
		// A null array gives null. A value with a comma after position 0 is split and each piece
		// parsed on its own; other values are parsed whole.
		if(tempArr == null) return null;
		StringTokenizer st;
		String s;
		List list = new ArrayList(tempArr.length);
		for(int i=0; i<tempArr.length; i++) {
			
			// The try wraps a whole value, so a piece that fails to parse drops itself and the
			// rest of that value, while pieces already added stay and later values are still read.
			try {
	
				s = tempArr[i];
				if(s != null) {
					
					if(s.indexOf(",") > 0) {								// >0 because there cannot be a comma at position 0
						st = new StringTokenizer(s, ",");
						while(st.hasMoreTokens()) {
							String a = st.nextToken();
							if(a != null) list.add(new InternetAddress(a.trim()));
						}
					}
					else {
						list.add(new InternetAddress(tempArr[i]));
					}
				}
			}
			catch(AddressException ae) {
				// ignore it
			}
		}
		
		// Returning null rather than an empty array lets sendRawMessage fall back to the To
		// recipients.
		if(list.size() == 0) return null;
		// toArray fills the one-element array when exactly one address was parsed and allocates a
		// larger array otherwise.
		Address addresses[] = new Address[1];
		return (Address[]) list.toArray(addresses);
	}	

	
	/**
	 * Created once by initSession from the constructor and used by parseMessage, buildMessage and
	 * sendMessage.
	 */
	private Session session;
		
	// constants
	private String url					= null;
	/**
	 * Host and port come from the constructor's host string; the port stays 25 unless the string
	 * has a valid ":port" suffix.
	 */
	private String host					= null;
	private int port					= 25;					// Default port for SMTP
	private String username				= null;
	private String password				= null;
	private boolean authRequired;
	/**
	 * Nothing shown sets this to false, so buildMessage always adds the X-BYPSHEADER header.
	 */
	private boolean addBypassHeader		= true;
	/**
	 * From name and address start empty and are read by buildMessage, so the setters must be
	 * called before sending.
	 */
	private String fromName;
	private String fromAddress;
	private boolean enabled				= false;
	private boolean starttls			= false;
	private boolean ssl					= false;
	/**
	 * When null, HTML bodies are set with UTF-8; otherwise this charset is written into the
	 * text/html content type.
	 */
	private String contentCharset = null;
	
	/**
	 * Constructor, using an empty host and no authentication.
	 */
	public SmtpMailer() {
		// Delegates with an empty host and no credentials, so no authenticator is attached.
		this("", null, null, false);
	}
	
	private SmtpMailer(String thost, String tusername, String tpassword, boolean authRequired) {
		// Whatever its fourth argument, this constructor passes false for authentication, STARTTLS
		// and SSL.
		this(thost, tusername, tpassword, false, false, false);
	}

	/**
	 * Constructor, using the given host (optionally followed by a colon and the port), credentials and
	 * security options.
	 */
	public SmtpMailer(String thost, String tusername, String tpassword, boolean authRequired, boolean starttls, boolean ssl) {

		int pos;
	
		new Hashtable();
	    // Null credentials become empty strings before being stored and handed to the
	    // authenticator.
	    if(tusername == null) tusername = "";
	    if(tpassword == null) tpassword = "";
	    
	    /*
	     * The host can contain a name followed by a colon and the port, i.e., smtp.example.com:25
	     */
		if(thost != null && (pos = thost.indexOf(":")) > 0) {
			// Example: "smtp.example.com:587" gives host smtp.example.com and port 587; a bad port
			// keeps 25, though the host is still cut at the colon.
			this.host = thost.substring(0, pos);
			try {
				this.port = Integer.parseInt(thost.substring(pos+1));
			}
			catch(NumberFormatException ee) {
				// ignore
			}
		}
		else {
			this.host = thost;
		}
		
		// With an empty URL, initSession skips the store lookup and buildMessage logs no host or
		// user.
		this.url = "";
		
		this.fromName     = "";
		this.fromAddress  = "";
		this.authRequired	= authRequired;
		this.username		= tusername;
		this.password		= tpassword;
		this.starttls		= starttls;
		this.ssl     		= ssl;

		Properties properties = new Properties();
		
		String protocol;
		// Properties are keyed by the protocol sendMessage will use, so the settings below reach
		// that transport.
		protocol = (this.ssl ? "smtps" : "smtp");
		properties.put("mail." + protocol + ".host",  		this.host);
		properties.put("mail." + protocol + ".port",  		this.port+"");
		
		/*
		 * Set the connect timeout of the Java Mail APIs
		 */
		properties.put("mail." + protocol + ".connectiontimeout", 	"60000" );			// one minute
		// Timeouts are in milliseconds; 60000 limits both the connect and each socket read to one
		// minute.
		properties.put("mail." + protocol + ".timeout",    			"60000" );
		
		/*
		 * Socket connect and read timeouts for the POP3 and IMAP providers
		 */
		properties.put("mail.pop3.connectiontimeout", "60000" );
		properties.put("mail.pop3.timeout", "60000" );
		properties.put("mail.imap.connectiontimeout", "60000" );
		properties.put("mail.imap.timeout", "60000" );
		if(this.starttls) {
			/*
			 * Allows mismatched certificates only when explicitly requested
			 */
			if(System.getProperty("ignore.certificate.errors.in.smtp", "false").equalsIgnoreCase("true")) {
				properties.put("mail.smtp.ssl.checkserveridentity", "false" );
				properties.put("mail.smtp.ssl.trust", "*" );
			}
			// STARTTLS is enabled under the chosen protocol key, only when the starttls flag is
			// set.
			properties.put("mail." + protocol + ".starttls.enable", "true");
		}
		
		/*
		 * Allow the ability to use this property to add a HELO name if needed
		 */
		String hostname;
		// The mail.smtp.localhost system property is copied under the chosen protocol key, which
		// sets the name sent in HELO/EHLO.
		if((hostname = System.getProperty("mail.smtp.localhost")) != null && hostname.length() > 0) {
			properties.put("mail." + protocol + ".localhost", hostname);
		}

		if(this.authRequired == true)  {
			// The auth property is set only when authentication is required; initSession attaches
			// the matching authenticator.
			properties.put("mail." + protocol + ".auth",		"true");
		}
		
		// Must run last, since initSession reads authRequired, username, password and url, which
		// are all set above.
		this.initSession(properties);												// Once properties are set, initialize the session
		
	}
	
	/**
	 * Adds the contents of the attachment collection to a given message
	 * @param message The MimeMessage object to which the attachments are to be added
	 * @param body The body of the outgoing email (same as the attachment with the "inline" attribute
	 * @return The number of attachments, 0 if there are none
	 */
	private int attachAll(MimeMessage message, String body, List list, boolean html) throws MessagingException {
		// Returns 0 without touching the message when there is nothing to attach.
		if(list == null || message == null || list.size() == 0) return  0;
		
		
		List placeholder = new ArrayList();
		List rest = new ArrayList();
		
		/*
		 * Collect them separately
		 */
		int code = 0;
		// Bit 1 of code marks that placeholders were seen and bit 2 that other items were seen, so
		// 3 means both kinds.
		for(int i=0; i<list.size(); i++) {
			if(list.get(i) instanceof MailPlaceholder) {
				code |= 1;
				placeholder.add(list.get(i));
			}
			else {
				code |= 2;
				rest.add(list.get(i));
			}
		}
		
		if(code == 3) {
			// Placeholders go first with inline set, then the rest; the second call finds the
			// multipart made by the first and nests it one level down.
			this.attachFiles(message, body, placeholder, html, true);
			this.attachFiles(message, body, rest, html, false);
			return list.size();
		}
		
		if(code == 1) {
			this.attachFiles(message, body, placeholder, html, true);
			return list.size();
		}
		
		// Only non-placeholder items are present here; the count returned is the list size, even
		// for files that are later skipped.
		this.attachFiles(message, body, rest, html, false);
		return list.size();
	}
	
	/*
	 * Creates a MimeMultiPart and attaches any file which is given to it
	 */
	private void attachFiles(MimeMessage message, String body, List list, boolean html, boolean inline) throws MessagingException {
		
		/*
		 * Create a multi-part to combine the parts
		 */
		MimeMultipart multipart = new MimeMultipart();

		try {
			
			Object obj;
			// Existing content is wrapped into a new multipart: a String body is rebuilt from the
			// body argument as UTF-8 HTML or plain text, and an existing MimeMultipart becomes a
			// single nested body part.
			if((obj = message.getContent()) != null) {
				if((obj instanceof String) == true) {
					
					MimeBodyPart mimeBodyPart = new MimeBodyPart();
					if(html) {					// If currently HTML
						mimeBodyPart.setText(body, "UTF-8", "html");
					}
					else {
						mimeBodyPart.setText(body, "UTF-8");
					}
					
					if(inline) {
						// With inline items the multipart subtype becomes related, which ties the
						// text to the inline parts that follow.
						multipart.setSubType("related");
					}
					
					multipart.addBodyPart(mimeBodyPart);
					// setContent keeps a reference to this multipart, so the attachments added to
					// it below become part of the message.
					message.setContent(multipart);
				}
				else if((obj instanceof MimeMultipart) == true) {
					
					MimeMultipart mime = (MimeMultipart) obj;
					
					MimeBodyPart mbp = new MimeBodyPart();
					mbp.setContent(mime);
					multipart.addBodyPart(mbp);
					
					message.setContent(multipart);
				}
			}
			else {
				// Null content is only logged at level 20000; the attachment loop still runs
				// afterwards.
				LoggingFW.log(20000, this, "Existing content is null");
			}
		}
		catch(IOException ie) {
			// An unreadable existing body is logged and the attachments are still processed.
			LoggingFW.log(40000, this, "Inside JavaMailWrapper.attachFiles. " + ie.getMessage());
		}
		
		/*
		 * Add each attachments in turn
		 */
		File file;
		for(int i=0; i<list.size(); i++) {

			file = null;
			if(list.get(i) instanceof MailPlaceholder) {
				MailPlaceholder mp = (MailPlaceholder) list.get(i);
				
				MimeBodyPart mimeBodyPart = new MimeBodyPart();
		
		        // A placeholder becomes an inline part with empty data and no file name or content
		        // id.
		        ByteArrayDataSource ds = new ByteArrayDataSource((byte[]) null, null);
		        mimeBodyPart.setDataHandler(new DataHandler(ds));
		        
		        mimeBodyPart.setFileName(null);
		        mimeBodyPart.setContentID(null);
		        mimeBodyPart.setDisposition("inline");
		        
		        /*
		         * Attach it
		         */
		        multipart.addBodyPart(mimeBodyPart);
		        
			}
			else {
			
				// Items may be File objects or path strings; other types, and files that do not
				// exist, are skipped without notice.
				if(list.get(i) instanceof File) {
					file = (File) list.get(i);
				}
				else if(list.get(i) instanceof String) {
					file = new File(list.get(i).toString()); 
				}
				
			    /*
			     * Create another body part for the attachment
			     */
				if(file != null && file.exists()) {
				    MimeBodyPart mimeBodyPart = new MimeBodyPart();
				
				    /* Create a data source for the file */
				    FileDataSource fds = new FileDataSource(file);
				
				    /* Create a data handler for the data source and assign to the message part */
				    mimeBodyPart.setDataHandler(new DataHandler(fds));
				    // The attachment name is the file's name from the data source, without its
				    // directory.
				    mimeBodyPart.setFileName(fds.getName());
				
				    /*
				     * Attach it
				     */
				    multipart.addBodyPart(mimeBodyPart);
				}
			}
		}			
	}
	
	/**
	 * Returns the capabilities of the current host. 0 if not able to connect or for an error code from
	 * the server, 1 for no capabilities.
	 * @param host The host name of the server
	 * @param port The port of the server
	 * @return The capabilities of the server
	 */
	public static int verifyServer(String host, int port) {
		
		// count stays 0 unless a step succeeds; EHLO success returns the server's capabilities
		// value, and a failed EHLO followed by a successful greeting negotiation returns 1.
		int count = 0;
		SmtpMailSender sms = new SmtpMailSender();
		try {
			sms.connect(host, port);
			if(!SmtpReply.isPositiveCompletion(sms.getReplyCode())) sms.disconnect();
			
			if(sms.sendEhlo()) {
				count = sms.getCapabilities();
			}
			else {
				if(sms.negotiateGreeting()) {
					count = 1;
				}
				else {
					sms.disconnect();
				}
			}
			sms.disconnect();
		}
		catch(Throwable t) {
			// ignore me
		}
		return count;
	}
	
	/*
	 * Initializes the SMTP transport session, using an authenticator if authentication is required.
	 */
	private void initSession(Properties properties) {

		try {

			// An authenticator is attached only when authentication is required, and
			// transport.connect() with no arguments then uses it.
			if(authRequired) {
				this.session = Session.getInstance(properties, new SmtpAuthenticator(username, password) );
			}
			else {
				this.session = Session.getInstance(properties, null);
			}
			
			// The constructor always sets url to an empty string, so this lookup runs only if url
			// is given a value.
			if(url.length() > 0) {
				LoggingFW.log(10000, this,  "Connecting using URL: " + url);
				URLName urlname = new URLName(url);
				session.getStore(urlname);
			}
			
		}
		catch(NoSuchProviderException e) {
			// A missing provider is logged; the session was already created before the lookup, so
			// it stays usable.
			LoggingFW.log(40000, this,  e.getMessage(), e);
		}

		// JavaMail protocol debugging is turned on when debug logging is enabled for
		// JavaMailWrapper.
		if(LoggingFW.isDebugEnabled("JavaMailWrapper") && this.session != null) session.setDebug(true);
	}

	/**
	 * Parses a byte array and converts to a mime message object
	 * @param rawEmail The raw bytes of the email
	 * @return A MimeMessage object representing the email
	 */
	public final MimeMessage parseMessage(byte rawEmail[]) {
		
		// A parse failure is logged at level 40000 and null is returned, so callers must check the
		// result.
		ByteArrayInputStream bais = new ByteArrayInputStream(rawEmail);
		MimeMessage msg = null;
		try {
			msg = new MimeMessage(this.session, bais);
		}
		catch(MessagingException f) {
			LoggingFW.log(40000, this, f.getMessage(), f);
		}
		return msg;
		
	}
	
	/**
	 * Builds a message consisting of the given parameters and attachments
	 * @param to The comma separated list of recipients on the TO: line
	 * @param cc The comma separated list of recipients on the CC: line
	 * @param bcc The comma separated list of recipients on the BCC: line
	 * @param subject The subject line
	 * @param body The main email content
	 * @param html If the body contains HTML, then so be it
	 * @param attachments The list of attachments
	 * @return The built message
	 */
	private MimeMessage buildMessageWithAttachments(String to, String cc, String bcc, String subject, String body, boolean html, List attachments) throws VelroniaException {
		// The message is first built with a plain body; for HTML the body is then replaced, using
		// contentCharset when set and UTF-8 otherwise.
		MimeMessage msg = this.buildMessage(to, cc, bcc, subject, body, false);
		if(html) {
			try {
				
				if(this.contentCharset != null) {
					msg.setContent((Object) body, "text/html; charset=" + contentCharset);
				}
				else {
					msg.setText(body, "UTF-8", "html");
				}
				
			} catch (MessagingException e) {
				// If the HTML body cannot be set, the failure is logged and the message keeps its
				// plain text body.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		if(msg == null) return null;
		
		/*
		 * Attach any files or messages that are available
		 */
		if(attachments != null) {
			try {
				// The body is passed again because attachFiles rebuilds it into the first part of
				// the new multipart.
				this.attachAll(msg, body, attachments, html);
			}
			catch(MessagingException mse) {
				throw new VelroniaException(mse.getMessage(), mse);
			}
		}
		return msg;
	}
	
	/**
	 * Builds an email message object that can be sent using the sendMessage method. A good
	 * example of when this is needed is when forwarding messages.
	 */
	private MimeMessage buildMessage(String to, String cc, String bcc, String subject, String body, boolean html) throws VelroniaException {
		// The session comes from the constructor; without it no message can be created.
		if(this.session == null) throw new VelroniaException("No session available. Must establish connection first");
		MimeMessage msg = new MimeMessage(session);
		
	    // At least one of To, Cc and Bcc must be non-blank, otherwise building stops here.
	    if( (to != null && !to.trim().equals("")) == false &&
	    		(cc != null && !cc.trim().equals("")) == false &&
	    		 (bcc != null && !bcc.trim().equals("")) == false ) {
	    	throw new VelroniaException("No recipient specified");
	    }
	    
		try {
			if(to != null) {
				// Non-strict parsing is used; null fields are skipped, while each non-null field
				// replaces that recipient type.
				InternetAddress[] address = InternetAddress.parse(to, false);
				msg.setRecipients(Message.RecipientType.TO, address);
			}
			if(cc != null) {
				InternetAddress[] address = InternetAddress.parse(cc, false);
				msg.setRecipients(Message.RecipientType.CC, address);
			}
			if(bcc != null) {
				InternetAddress[] address = InternetAddress.parse(bcc, false);
				msg.setRecipients(Message.RecipientType.BCC, address);
			}
			if(subject != null) msg.setSubject(subject);
			
			URLName urlname = new URLName(url);
			LoggingFW.log(10000, this, "Host name = " + urlname.getHost() + ", user name = " + urlname.getUsername());
			// The From header uses fromAddress and fromName, which stay empty strings unless the
			// setters were called.
			msg.setFrom((Address) new InternetAddress(this.fromAddress, this.fromName));
			
			// The sent date is the time of building, not the time of sending.
			msg.setSentDate(new Date(System.currentTimeMillis()));
			// The plain UTF-8 body set here is replaced later for HTML or attachments.
			if(body != null) msg.setText(body, "UTF-8");
			if(this.addBypassHeader) msg.addHeader("X-BYPSHEADER", "" + SmtpBypassConfig.bypassMagicNumber * CommonUtils.randomInt(1000, 10000));
			
		}
		catch(UnsupportedEncodingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} 
		catch(javax.mail.internet.AddressException e) {
			throw new VelroniaException(e.getMessage());
		}
		catch(MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
		return msg;
	}

	/*
	 * Makes a separate call to the shared method that deals with the JavaMail API
	 */
	private boolean sendToAllRecipients(Message msg) throws VelroniaException {
		try {
			// getAllRecipients combines To, Cc and Bcc; it returns null when there are none, which
			// sendMessage logs instead of sending.
			return sendMessage(msg, msg.getAllRecipients());
		}
		catch(MessagingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Sends a message to the specified list of recipients.
	 * @param msg Email object of type javax.mail.Message
	 * @param address An array of javax.mail.Address objects
	 * @return Returns true
	 */
	@SneakyThrows
	public final boolean sendMessage(Message msg, Address[] address) {
		
		Transport transport = null;
		try {
			
			// The protocol matches the one the constructor keyed its properties by, so host, port,
			// timeouts and TLS settings apply.
			transport = session.getTransport(ssl ? "smtps" : "smtp");
			
			if(!transport.isConnected()) {
				try {
					// connect() with no arguments reads host and port from the session properties
					// and credentials from the authenticator; a failure is rethrown as
					// VelroniaException with code 1, which @SneakyThrows lets through undeclared.
					transport.connect();
				}
				catch(MessagingException me) {
					/*
					 * This is a recoverable exception
					 */
					throw new VelroniaException("Unable to connect to remote SMTP server. " + me.getMessage(), 1);
				}
			}
			// saveChanges updates the MIME headers, such as Message-ID and content headers, before
			// the message goes out.
			msg.saveChanges();
			
			if(address == null) {
				// A null recipient list is only logged at level 30000; nothing is sent and true is
				// still returned.
				LoggingFW.log(30000, this,  "Velronia mail was asked to send email but the recipient list was null. msg.toString ==> " + msg.toString());
			}
			else {
				
				// One logger listens to both transport and connection events, and the session
				// start is logged with the host first.
				SmtpTransportLogger s = new SmtpTransportLogger();
				
				
		    	String host = this.host;
		    	String logon = this.username;
				SmtpTransportLogger.logSessionStart(host);
				transport.addTransportListener(s);
				transport.addConnectionListener(s);
				
				// Rejected addresses make sendMessage throw, which the handler below turns into a
				// VelroniaException.
				transport.sendMessage(msg, address);										// throws SendFailedException
			}
			
			transport.close();
	        
		} 
		/*
		 * Like SendFailedException, look for nextException, which is the real cause of this one. For example,
		 *   javax.mail.MessagingException: could not connect to SMTP host: mail.example.com, port: 25;
		 *   nested exception is:
		 *   java.io.IOException: Connection timed out: connect Nested Exception is null
		 */
		catch(MessagingException me) {
			// The nested exception usually carries the real network cause, so its message is
			// appended after the main one.
			StringBuffer sb = new StringBuffer();
			sb.append(me.getMessage());
			if(me.getNextException() != null) { 
				sb.append(" - ").append(me.getNextException().getMessage());
			}
			throw new VelroniaException(sb.toString(), me);
		}
		finally {
			try {
				// If sending failed before the close above, the connection is closed here; errors
				// from closing are ignored.
				if(transport != null && transport.isConnected()) transport.close();
			}
			catch(MessagingException ee) {
				// ignore
			}
		}
        return true;

	}
	
	/**
	 * Sends an email. No attachments
	 * @param toParms The list of all the "To" recipients (comma separated)
	 * @param ccParms The list of all the CC recipients
	 * @param bccParms The list of all the BCC recipients
	 * @param subject The "Subject" of the email message
	 * @param body The body of the email
	 * @return Whether the email was successfully sent or not
	 * @throws VelroniaException If unable to send the email due to some MessagingException
	 */
	public final boolean sendEmail(String toParms, String ccParms, String bccParms, String subject, String body) throws VelroniaException {
		// Sends a plain text body with no attachments.
		return this.sendEmailWithOptions(toParms, ccParms, bccParms, subject, body, false);
	}

	/**
	 * Sends an email. No attachments. This is different from the "sendEmail" method, by allowing you to specify whether the body of the
	 * email in question is HTML or not. 
	 * @param toParms The list of all the "To" recipients (comma separated)
	 * @param ccParms The list of all the CC recipients
	 * @param bccParms The list of all the BCC recipients
	 * @param subject The "Subject" of the email message
	 * @param body The body of the email
	 * @param html A boolean indicating whether the body of the email is in HTML format or not
	 * @return Whether the email was successfully sent or not
	 * @throws VelroniaException If unable to send the email due to some MessagingException
	 */
	public final boolean sendEmailWithOptions(String toParms, String ccParms, String bccParms, String subject, String body, boolean html) throws VelroniaException {
		// Sends with the HTML choice but no attachments.
		return this.sendEmailWithAttachments(toParms, ccParms, bccParms, subject, body, html, null);
	}
		
	/**
	 * Sends an email
	 * @param toParms The list of all the "To" recipients (comma separated)
	 * @param ccParms The list of all the CC recipients
	 * @param bccParms The list of all the BCC recipients
	 * @param subject The "Subject" of the email message
	 * @param body The body of the email
	 * @param html A boolean indicating whether the body of the email is in HTML format or not
	 * @param attachments A list of files that are to be attached to the outgoing mail
	 * @return Whether the email was successfully sent or not
	 * @throws VelroniaException If unable to send the email due to some MessagingException
	 */
	public final boolean sendEmailWithAttachments(String toParms, String ccParms,
			String bccParms, String subject, String body, boolean html,
			List attachments) throws VelroniaException {

		// A null body is rejected before anything is built.
		if(body == null) throw new VelroniaException("Email body cannot be null");
		// Building and sending errors propagate as exceptions, so true means the transport
		// accepted the message.
		sendToAllRecipients(buildMessageWithAttachments(toParms, ccParms, bccParms, subject, body, html, attachments));
		return true;
	}
	

	/**
	 * Sets the from name. This name appears in the "from" header of the email.
	 */
	public final void setFromName(String fromName) {
		// Read by buildMessage, so it affects only messages built after this call.
		this.fromName = fromName;
	}

	/**
	 * Sets the "from" address of outgoing emails.
	 */
	public final void setFromAddress(String fromAddress) {
		// Read by buildMessage for the From header of later messages.
		this.fromAddress = fromAddress;
	}
	
	/**
	 * Sets the character set to be used while setting message contents, in this case HTML.
	 * @param contentCharset for example, windows-1251. the charset parameter will be set as: <code> Content-Type: text/html; charset=windows-1251</code>
	 */
	public final void setContentCharset(final String contentCharset) {
		// Used only for HTML bodies in buildMessageWithAttachments; plain bodies always use UTF-8.
		this.contentCharset = contentCharset;
	}
	
}
