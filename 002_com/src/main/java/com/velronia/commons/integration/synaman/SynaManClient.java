/*
 * Sends a file to a SynaMan server as a raw HTTP POST and turns the reply into a CommResult.
 * `sendFile` wraps `transferFile` so that an exception comes back as an ERROR result with a
 * message. The server's reply is read only when it reports build 1467 or higher together with a
 * 2xx code. `parseResponse` maps the reply's XML return code to a state. A MODIFIED state is
 * followed by a length-prefixed copy of the changed file, which is saved to a temp file.
 */
package com.velronia.commons.integration.synaman;

import com.velronia.commons.integration.synaman.CommResult.CommResultState;
import com.velronia.commons.net.HttpConnector;
import com.velronia.commons.util.xml.XmlReader;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TempFileManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public final class SynaManClient {

	/**
	 * The URL specified for SynaMan should be a root URL,
	 * e.g, http://localhost:8080/SynaMan.
	 */
	public final CommResult sendFile(String url, File file, String senderIP) {
		CommResult result = null;
		try {
			result = transferFile(url, file, senderIP);			
		} catch(MalformedURLException x) {
			result = new CommResult();
			result.setState(CommResultState.ERROR);
			result.setMessage("Server URL is incorrect. " + url + ". Error: " + x.getMessage());
		} catch(IOException x) {
			result = new CommResult();
			result.setState(CommResultState.ERROR);
			result.setMessage("Unable to connect to " + url + " due to a network error. Error: " + x.getMessage());
		} catch(Throwable x) {
			result = new CommResult();
			result.setState(CommResultState.ERROR);
			result.setMessage("Unable to connect to " + url + " due to an error: " + x.getMessage());			
		}
		return result;
	}

	private CommResult transferFile(String root, File file, String serverIP)
			throws IOException {
		String url = root + "/app?operation=xc";
		HttpConnector pc = new HttpConnector();
		HttpURLConnection cn = pc.openConnection2(url, HttpConnector.POST_RAW);
		cn.setConnectTimeout(5000);
		OutputStream out = cn.getOutputStream();
		String request = encodeSenderIp(serverIP);
		// The request body is a writeUTF string, then an eight-byte file length, then the raw file
		// bytes. DataOutputStream does not buffer, so copying the file straight to `out` keeps
		// that order.
		DataOutputStream dOut = new DataOutputStream(out);
		dOut.writeUTF(request);
		dOut.writeLong(file.length());
		CommonUtils.copyFileToStream(file, out);
		CommResult result;
		// Reading the response code completes the request and waits for the server's reply.
		int responseCode = cn.getResponseCode();
		int build = 0;

		// A missing or unparsable build header leaves build at 0, which the error branch reports
		// as an invalid response.
		String str = cn.getHeaderField("X-SynaManBuild");
		if (str != null) {
			try {
				build = Integer.parseInt(str);
			} catch (NumberFormatException x) {
				LoggingFW.log(40000, this,
						"Invalid build number returned");
			}
		}
		if (build >= 1467 && responseCode >= 200 && responseCode < 300) {
			InputStream in = cn.getInputStream();
			DataInputStream dIn = new DataInputStream(in);
			str = dIn.readUTF();
			result = parseResponse(str);
			if (result.getState() == CommResultState.MODIFIED) {
				// Only a MODIFIED reply carries an eight-byte length followed by that many file
				// bytes. DataInputStream does not buffer, so `in` is positioned right after the
				// length.
				long leng = dIn.readLong();
				File f = TempFileManager.getInstance().createTempFile((String) null, true,
						(String) null);
				CommonUtils.copyStreamToFile(f, leng, in);
				result.setFile(f);
			}
		} else {
			result = new CommResult();
			result.setState(CommResultState.ERROR);
			// The 401 check comes first, so an unauthorized reply gets that message even when the
			// build header is missing.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				result.setMessage("This Xeams server is not authorized. Ensure you have added Xeams\' IP address in SynaMan\'s configuration");
			} else if (build == 0) {
				result.setMessage("Server returned an invalid response. Ensure you are connecting to SynaMan build number 1467 or higher");
			} else if (responseCode >= 300) {
				result.setMessage("Invalid response code returned from server. " + responseCode + ". URL: " + url);
			}
		}
		return result;
	}

	private CommResult parseResponse(String xml) {
		XmlReader x = new XmlReader(xml);
		String state = x.getValue("ReturnCode");
		String minEmailSize = x.getValue("MinEmailSize");
		CommResult result = new CommResult();
		if (state == null) {
			state = "";
		}
		// Return codes 1, 2 and 3 map to MODIFIED, NO_CHANGE and NO_LICENSE. A missing or other
		// code becomes ERROR.
		if (state.equals("1")) {
			result.setState(CommResultState.MODIFIED);
		} else if (state.equals("2")) {
			result.setState(CommResultState.NO_CHANGE);
		} else if (state.equals("3")) {
			result.setState(CommResultState.NO_LICENSE);
		} else {
			result.setState(CommResultState.ERROR);
		}
		try {
			// A missing or non-numeric MinEmailSize makes parseLong throw; this is logged and
			// stored as -1.
			result.setMinEmailSize(Long.parseLong(minEmailSize));
		} catch (Exception x0) {
			LoggingFW
					.log(40000, this,
							"MinEmailSize could not be parsed from XML response. "
									+ xml);
			result.setMinEmailSize(-1);
		}
		return result;
	}

	private static String encodeSenderIp(String ip) {
		String returnValue = "";
		XmlWriter enc = new XmlWriter("SynaManRequest");
		enc.addValue("SenderIP", ip);
		try {
			// If serializing fails, the request is sent as an empty string.
			returnValue = enc.toXml();
		} catch (IOException e) {
		}
		return returnValue;
	}
}
