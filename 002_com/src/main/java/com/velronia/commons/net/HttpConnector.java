package com.velronia.commons.net;

import com.velronia.utils.Base64Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wrapper for HttpURLConnection. This class can be used to provide unified set of code to send GET,
 * POST, and POST RAW HTTP requests
 *
 */
public final class HttpConnector {
	/**
	 * Value to specify that a RAW POST has to be done.
	 */
	public static final int POST_RAW = 1;
	/**
	 * Form-encoded POST and plain GET modes used within this package.
	 */
	static final int POST_PARAMS = 2;
	static final int HTTP_GET = 3;
	
	/**
	 * Connect using Class URLConnection
	 * Use Java's URLConnection to connect
	 */
	public final HttpURLConnection openConnection2(String url, int mode ) throws IOException {
		final String URL = url;
		URL u = new URL(url);
		HttpURLConnection cn = (HttpURLConnection)u.openConnection();
		
		// Proxy credentials are sent only when a proxy host is set and both the user and password
		// properties are non-empty. They go out as a Basic Proxy-Authorization header built from
		// "user:password".
		if (System.getProperty("http.proxyHost", "") != null && System.getProperty("http.proxyHost", "").trim().length() > 0) {
			if (System.getProperty("velronia.http.proxy.user", "").length() > 0 && System.getProperty("velronia.http.proxy.pwd", "").length() > 0) {
				String u0 = System.getProperty("velronia.http.proxy.user", "");
				String p0 = System.getProperty("velronia.http.proxy.pwd", "");
				String str = new String(Base64Codec.encode((u0 + ":" + p0).getBytes()));
				String name = "Proxy-Authorization";
				String value = "Basic " + str;
				cn.setRequestProperty(name, value);
			}
		}		
		cn.setDoInput(true);
		// GET sends no body. Both POST modes need output enabled to write one.
		if (mode != HttpConnector.HTTP_GET) {
			cn.setDoOutput(true);
		}
		// Caching is disabled so every call reaches the server.
		cn.setUseCaches(false);
		cn.setDefaultUseCaches(false);
		// GET sets no Content-Type.
		if (mode == HttpConnector.POST_RAW) {
			cn.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (mode == HttpConnector.POST_PARAMS) {
			cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		}
		// The default user agent is replaced only when the property is non-empty.
		String userAgent = System.getProperty("velronia.http.user.agent", "");
		if (userAgent.length() > 0) {
			cn.setRequestProperty("user-agent", userAgent);
		}
		return cn;
	}
	
	/**
	 * Connect to the specified URL with a GET request and read the response as text,
	 * with each line terminated by CRLF.
	 */
	public final String readResponse(String url) throws IOException {
		HttpConnector pc = this;
		String responseString = "";
		HttpURLConnection cn = pc.openConnection2(url, HttpConnector.HTTP_GET);
		InputStreamHolder pis = new InputStreamHolder(this);
		pis.inputStream = cn.getInputStream();
		StringBuffer sr = new StringBuffer(4096);
		// Decodes with the platform default charset.
		BufferedReader sRead = new BufferedReader(new InputStreamReader(pis.getInputStream()));
		String str = "";
		// readLine strips line endings, so every line, including the last, gets CRLF whatever the
		// server sent.
		while ((str=sRead.readLine()) != null) {
				sr.append(str);
				sr.append("\r\n");
		}
		pis.getInputStream().close();
		sRead.close();
		responseString = sr.toString();
		return responseString; 
	}
}
