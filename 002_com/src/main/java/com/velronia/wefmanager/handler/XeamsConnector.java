/*
 * Servlet handler that exchanges email content with a peer whose address is allowed by the XeamsIP
 * setting, rejecting anyone else with 401. A request without an application/octet-stream content
 * type gets only a status XML. A binary request is framed as a UTF string holding XML with
 * SenderIP, an 8-byte size, then raw bytes, which are saved to a temp file and passed to
 * EmbeddedSmtpServer.processAttachments. The reply uses the same framing: a UTF response XML,
 * then, only when the content was modified, an 8-byte length and the modified file.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.fileupload.FileUploadBase;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.xml.XmlReader;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.BaseHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.filechange.EmbeddedSmtpServer;
import com.velronia.wefmanager.filechange.FileChangeResult;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.ServletInputStream;

public class XeamsConnector extends BaseHandler {
	public static final String CONTENT_TYPE = "Content-type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART = "multipart/";
	public static final String OCTET_STREAM = "application/octet-stream";

	public static final String LOG_STR = "XeamsConnector";
	/**
	 * Set from the current request's header XML just before processAttachments is called; it is
	 * per-request data kept on the handler instance.
	 */
	private String senderIp;
	
	@Override
	public boolean handle() {
		try {
			// The caller is checked before any of the body is read, so a rejected client never
			// causes a temp file to be created.
			boolean xeamsIpMatching = isXeamsIpMatching();
			if (xeamsIpMatching == false) {
				send401();
				return true;
			}

			String contentType = request.getHeader(CONTENT_TYPE);
			// A missing Content-type header is treated the same as any non-octet-stream type. For
			// example, a license level of 3 yields ReturnCode 1, while a level of 2 or below
			// yields 2.
			if (contentType == null || !contentType.startsWith(OCTET_STREAM)) {
				// Status request: the return code reflects the license level
				displayXML(buildResponse(new LicenseManager().getLicenseLevel() > 2 ? 1 : 2), "UTF-8");
				return true;
			}
			
			try {
				ServletInputStream in = request.getInputStream();
				OutputStream out = response.getOutputStream();
				response.setHeader("X-SynaManBuild", "" + VersionManager.getInstance().getBuildNumber());
				
				if (LoggingFW.isDebugEnabled(LOG_STR)) {
					LoggingFW.log(10000, LOG_STR,
							"About to receive an incoming message from Xeams running on " + request.getRemoteAddr());
				}
				DataInputStream dis = new DataInputStream(in);
				
				String senderInfo = "";
				try {
					// readUTF takes a two-byte length prefix followed by modified UTF-8 bytes; a
					// short or malformed header ends the request with 401.
					senderInfo = dis.readUTF();
					if (LoggingFW.isDebugEnabled(LOG_STR)) {
						LoggingFW.log(10000, LOG_STR, "Received a request for file detachment: " + senderInfo);
					}
				} catch (IOException ex) {
					LoggingFW.log(40000, this, "Invalid request sent from client. Cannot continue. Client IP: "
							+ request.getRemoteAddr());
					send401();
					return true;
				}
				
				XmlReader aMap = new XmlReader(senderInfo);
				senderIp = aMap.getValue("SenderIP");

				// Reads eight big-endian bytes that the client declares as the length of the
				// content that follows.
				long inboundContentSize = dis.readLong();
				if (LoggingFW.isDebugEnabled(LOG_STR)) {
					LoggingFW.log(10000, LOG_STR, "Incoming email size: " + CommonUtils.formatBytes(inboundContentSize));
				}
				File inboundFile = TempFileManager.getInstance().createTempFile();
				
				// Reading from the raw stream instead of dis works because DataInputStream keeps
				// no buffer of its own, so this copy picks up exactly after the header and size
				// bytes.
				CommonUtils.copyStreamToFile(inboundFile, inboundContentSize, in);

				if (LoggingFW.isDebugEnabled(LOG_STR)) {
					LoggingFW.log(10000, LOG_STR, "Incoming file saved to " + inboundFile);
				}
				
				// A size mismatch is only logged as a warning; processing continues with whatever
				// bytes were saved.
				if (inboundFile.length() != inboundContentSize) {
					LoggingFW.log(30000, this, "An incoming email from Xeams is not the expected size. Expected: "
							+ CommonUtils.formatBytes(inboundContentSize) + ". Actual: " + CommonUtils.formatBytes(inboundFile.length()));
				}

				DataOutputStream dos = new DataOutputStream(out);
				FileChangeResult ret = EmbeddedSmtpServer.getInstance().processAttachments(senderIp, inboundFile);
				// Code 2 means nothing follows the response XML; code 1 is followed by the length
				// and bytes of the modified file, mirroring the request framing so the client
				// knows how much to read.
				if (!ret.modified) {
					LoggingFW.log(30000, this, "Email received from Xeams without attachment");
					dos.writeUTF(buildResponse(2));
				} else {
					dos.writeUTF(buildResponse(1));
					
					dos.writeLong(ret.modifiedFile.length());
					CommonUtils.copyFileToStream(ret.modifiedFile, out);
					if (LoggingFW.isDebugEnabled(LOG_STR)) {
						LoggingFW.log(10000, LOG_STR, "Final email size AFTER detaching: "
								+ CommonUtils.formatBytes(ret.modifiedFile.length()));
					}
					ret.modifiedFile.delete();
				}
				// The inbound temp file is deleted on both branches, after the reply has been
				// written.
				inboundFile.delete();
				out.flush();
				return true;
			} catch (Throwable e) {
				if (e.getCause() != null && e.getCause() instanceof SocketException) {
					LoggingFW.log(40000, this, "Network error occurred. Client IP: " + request.getRemoteAddr()
							+ ". Error: " + e.getCause().getMessage());
				} else {
					LoggingFW.log(40000, this, "Network error occurred. Client IP: " + request.getRemoteAddr()
							+ ". Error: " + e.getMessage()); 
				}
				return true;
			}
		} catch (FileUploadBase.InvalidContentTypeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

	private boolean isXeamsIpMatching() {
		
		String senderIPs = AppConfig.getInstance().getStringValue("XeamsIP");
		if (senderIPs == null || senderIPs.isEmpty()) {
			return false;
		}
		if (com.velronia.commons.ant.AddressUtils.isLocalAddress(request.getRemoteAddr())) {
			return true;
		}
		TokenList tl = new TokenList(senderIPs, ',', false);
		for (int i = 0; i < tl.size(); i++) {
			if (tl.getToken(i).trim().equals(request.getRemoteAddr())) {
				return true;
			}
		}					
		return false;
	}

	/**
	 * Builds a SynaManResponse document holding the return code and the current minimum email
	 * size. If serialization fails, the bare string "Error" is sent in its place.
	 */
	private static String buildResponse(int returnCode) {
		XmlWriter ans = new XmlWriter("SynaManResponse");
		ans.addElement("ReturnCode", String.valueOf(returnCode));
		ans.addElement("MinEmailSize", EmbeddedSmtpServer.getInstance().getMinEmailSize() + "");
		try {
			return ans.toXmlString();
		} catch (IOException e1) {
			return "Error";
		}
	}
}
