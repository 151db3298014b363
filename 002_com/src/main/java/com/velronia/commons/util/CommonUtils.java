/*
 * Static helpers with little shared state: the SecureRandom, the class-load time, and the JVM-wide
 * proxy System properties and default Authenticator that setProxy installs for every later URL
 * fetch. Many methods are aliases that forward to one implementation (readFile, writeFile,
 * fetchUrl, replaceTokens, parseForwardedIp), so changes in behavior belong in the target. Reading
 * and HTTP failures mostly surface as VelroniaException or IOException. File writes and property
 * or line loading log at level 40000 and return false or an empty result instead.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.utils.MiscUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * General static helpers of the server: files, strings, numbers, formatting, HTTP fetches
 * (through the JVM-wide proxy settings) and the client address behind a proxy.
 * Text files are read and written as UTF-8 unless an encoding is given.
 */
public class CommonUtils {
	public static final String FILE_SEPARATOR = File.separator;
	/**
	 * Same value as FILE_SEPARATOR.
	 */
	public static final String fileSeparator = File.separator;
	/**
	 * Read once at class load from the JVM property, so later changes to the property are not
	 * seen.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Captured once, when the class is initialized.
	 */
	private static final long REFERENCE_TIME = System.currentTimeMillis();
	/**
	 * One generator shared by every randomString call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String RANDOM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
	/**
	 * Both timeouts are in milliseconds; readUrlWithTimeout never lets the connect timeout exceed
	 * this value.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	// ---- hidden strings: passed through as written ----

	public static String unscramble(String s) {
		// Returns its argument unchanged, as do decode, decodeString, decodeText and formatMessage
		// below.
		return s;
	}

	public static String decode(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}

	public static String decodeText(String s) {
		return s;
	}

	public static String formatMessage(String s) {
		return s;
	}

	// ---- reading files ----

	public static String readFile(File f) throws IOException {
		return readFile(f, "UTF-8");
	}

	public static String readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	public static String readFile(File f, String encoding) throws IOException {
		// The whole file is held in memory; an unknown encoding name throws
		// UnsupportedEncodingException, an IOException.
		return new String(readBytes(f), encoding);
	}

	public static String readFileAsString(File f) throws IOException {
		return readFile(f);
	}

	public static String readFileToString(File f) throws IOException {
		return readFile(f);
	}

	public static String readFileContents(File f) throws IOException {
		return readFile(f);
	}

	public static byte[] readFileBytes(File f) throws IOException {
		return readBytes(f);
	}

	public static byte[] readBytes(File f) throws IOException {
		// A missing file throws NoSuchFileException, a subclass of IOException.
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	public static String readStream(InputStream in) throws IOException {
		try {
			// The stream is closed in finally even when reading fails, so the caller must not use
			// it afterwards.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads from the stream until the buffer is full or the stream ends.
	 * @return the number of bytes read, or -1 when the stream fails (e.g. undecodable content)
	 */
	public static int readFully(InputStream in, byte[] buffer) {
		int total = 0;
		try {
			int n;
			// A single read may return fewer bytes than asked, hence the loop. It stops when the
			// buffer is full or the stream ends: a 10-byte buffer over a 6-byte stream returns 6.
			// The stream is left open.
			while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1) {
				total += n;
			}
			return total;
		} catch (IOException e) {
			LoggingFW.log(10000, "CommonUtils", "Stream could not be read: " + e.getMessage());
			// Bytes already read stay in the buffer, but their count is lost in the -1.
			return -1;
		}
	}

	/**
	 * Loads a text from a URL (http, https, file) or, when it is no URL, from a file path.
	 */
	public static String loadText(String urlOrPath) {
		// Any text with "://" after at least one character, such as an http or file URL, is
		// fetched through fetchUrl. Plain paths have no "://" and are read as UTF-8 files.
		if (urlOrPath.indexOf("://") > 0) {
			return fetchUrl(urlOrPath);
		}
		try {
			return readFile(urlOrPath);
		} catch (IOException e) {
			throw new VelroniaException("Unable to read " + urlOrPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Loads a properties file; a missing or unreadable file gives empty properties.
	 */
	public static Properties loadProperties(File f) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			// Properties.load on a byte stream reads ISO 8859-1 with backslash escapes, not UTF-8.
			props.load(in);
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to load " + f + ": " + e.getMessage());
		}
		return props;
	}

	/**
	 * Adds each non-blank line of the file, trimmed (and lower-cased if asked), to the set.
	 */
	public static void loadLines(Set set, File f, boolean toLowerCase) {
		// Lines added before a read failure stay in the set; duplicates collapse as the set
		// decides.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					set.add(toLowerCase ? line.toLowerCase() : line);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to read " + f + ": " + e.getMessage());
		}
	}

	// ---- writing files (errors are logged, never thrown) ----

	public static boolean writeFile(File f, byte[] data) {
		// An existing file is truncated and overwritten.
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to write " + f + ": " + e.getMessage());
			return false;
		}
	}

	public static boolean writeFile(File f, String text) {
		return saveFile(f, text, "UTF-8");
	}

	public static boolean writeToFile(File f, String text) {
		return writeFile(f, text);
	}

	public static boolean writeTextFile(File f, String text) {
		return writeFile(f, text);
	}

	public static boolean saveFile(File f, String text, String encoding) {
		// An unknown encoding name makes Charset.forName throw an unchecked exception, which is
		// neither logged nor turned into false.
		return writeFile(f, text.getBytes(Charset.forName(encoding)));
	}

	public static boolean saveToFile(File f, String text, String encoding) {
		return saveFile(f, text, encoding);
	}

	public static boolean prepareDirectory(File dir) {
		// True if the folder already exists or was created with its parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	// ---- copying ----

	public static void copyFile(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			in.transferTo(out);
		}
		// Runs after both streams are closed, so the copy carries the source's modification time.
		dest.setLastModified(src.lastModified());
	}

	/**
	 * Copies the files of src that the filter accepts into dest (created if needed);
	 * sub-folders too when recursive is set.
	 */
	public static void copyFolder(File src, File dest, FilenameFilter filter, boolean recursive) throws IOException {
		// listFiles returns null for a path that is not a folder or cannot be read.
		File[] files = src.listFiles();
		if (files == null) {
			throw new IOException("Not a readable folder: " + src);
		}
		prepareDirectory(dest);
		for (int i = 0; i < files.length; i++) {
			// The filter is asked about folders too, so a rejected folder name skips that whole
			// subtree.
			if (filter != null && !filter.accept(src, files[i].getName())) {
				continue;
			}
			File target = new File(dest, files[i].getName());
			if (files[i].isDirectory()) {
				if (recursive) {
					// Recursion passes the same filter; without recursive, sub-folders are neither
					// copied nor created.
					copyFolder(files[i], target, filter, true);
				}
			} else {
				copyFile(files[i], target);
			}
		}
	}

	/**
	 * Writes exactly len bytes of the stream into the file.
	 */
	public static void copyStreamToFile(File f, long len, InputStream in) throws IOException {
		byte[] buf = new byte[65536];
		try (OutputStream out = new FileOutputStream(f)) {
			long left = len;
			while (left > 0) {
				// Never asks for more than the bytes still owed, so data after len stays in the
				// stream for the caller. Example: len 100000 reads up to 65536 bytes, then up to
				// 34464.
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n == -1) {
					// The partly written file is left on disk.
					throw new IOException("Stream ended " + left + " bytes short of " + len);
				}
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	public static void copyFileToStream(File f, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			in.transferTo(out);
		}
		// The output stream is flushed but not closed; the caller owns it.
		out.flush();
	}

	// ---- HTTP ----

	public static String fetchUrl(String url) {
		return readUrlWithTimeout(url, READ_TIMEOUT);
	}

	public static String fetchUrlContent(String url) {
		return fetchUrl(url);
	}

	public static String readUrl(String url) {
		return fetchUrl(url);
	}

	public static String downloadText(String url, int timeoutMillis) {
		return readUrlWithTimeout(url, timeoutMillis);
	}

	public static String readUrlWithTimeout(String url, int timeoutMillis) {
		try {
			URLConnection con = new URL(url).openConnection();
			// Example: a 5000 ms timeout gives 5000 for both connect and read; 120000 gives a
			// 30000 connect and a 120000 read.
			con.setConnectTimeout(Math.min(CONNECT_TIMEOUT, timeoutMillis));
			con.setReadTimeout(timeoutMillis);
			return readResponse(con);
		} catch (IOException e) {
			throw new VelroniaException("Unable to fetch " + url + ": " + e.getMessage(), e);
		}
	}

	public static String sendRequest(String url, Map params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Pairs follow the map's iteration order; keys and values go through String.valueOf, so a
		// null value is sent as "null".
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (form.length() > 0) {
				form.append('&');
			}
			// URLEncoder writes a space as '+', so the value "x y" is sent as "x+y".
			form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Unlike fetchUrl, IOExceptions from here reach the caller unwrapped.
		return readResponse(con);
	}

	private static String readResponse(URLConnection con) throws IOException {
		if (con instanceof HttpURLConnection) {
			// getResponseCode sends the request. Codes of 400 and up become an IOException, so
			// error bodies are never decoded.
			int code = ((HttpURLConnection) con).getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + con.getURL());
			}
		}
		String charset = "UTF-8";
		String type = con.getContentType();
		int pos;
		if (type != null && (pos = type.toLowerCase().indexOf("charset=")) >= 0) {
			// Example: a content type of "text/html; charset=\"ISO-8859-1\"" yields ISO-8859-1
			// once the quotes are removed; with no charset, UTF-8 is assumed.
			charset = type.substring(pos + 8).replace("\"", "").trim();
		}
		try (InputStream in = con.getInputStream()) {
			// An unknown charset name throws an unchecked exception from Charset.forName, not an
			// IOException, so readUrlWithTimeout's catch does not wrap it.
			return new String(in.readAllBytes(), Charset.forName(charset));
		}
	}

	/**
	 * Sets the JVM-wide proxy that every URL connection of the server uses.
	 * @param sslPort the https proxy port; -1 means the same port as http
	 * @param bypass hosts reached directly, separated by "|"; empty keeps the default
	 */
	public static void setProxy(String host, int port, int sslPort, String bypass, final String user, final String password) {
		// System properties are JVM-wide, so these settings affect every later URL connection in
		// the server.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		// Any port of 0 or below falls back to the http port: port 8080 with sslPort -1 uses 8080
		// for both.
		System.setProperty("https.proxyPort", String.valueOf(sslPort > 0 ? sslPort : port));
		// An empty bypass leaves any earlier nonProxyHosts value in place.
		if (bypass != null && bypass.length() > 0) {
			System.setProperty("http.nonProxyHosts", bypass);
		}
		if (user != null && user.length() > 0) {
			// Lets the proxy's Basic authentication work for https tunnels too.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			// Replaces any earlier default Authenticator JVM-wide. An empty user installs none and
			// leaves an earlier one active.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					// Answers only proxy challenges, so a web server asking for a login is never
					// given the proxy credentials.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(user, (password == null ? "" : password).toCharArray());
				}
			});
		}
	}

	public static void setHttpProxy(String host, int port, int sslPort, String bypass, String user, String password) {
		setProxy(host, port, sslPort, bypass, user, password);
	}

	// ---- templates ----

	/**
	 * Replaces each delim + key + delim in the text by the table's value for key.
	 */
	public static String replaceTokens(String text, Map table, String delim) {
		if (text == null) {
			return null;
		}
		for (Iterator it = table.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Example: with delim "#" and an entry USER to "admin", "Hi #USER#" becomes "Hi
			// admin". Entries apply in map order, so a value that contains another token may be
			// replaced by a later entry; a null value becomes "null".
			text = replace(text, delim + e.getKey() + delim, String.valueOf(e.getValue()));
		}
		return text;
	}

	public static String replaceTokens(String text, Map table) {
		return replaceTokens(text, table, "#");
	}

	public static String replaceVariables(String text, Map table, String delim) {
		return replaceTokens(text, table, delim);
	}

	public static String replacePlaceholders(String text, Map table) {
		return replaceTokens(text, table);
	}

	public static String replaceParameters(String text, Map table) {
		return replaceTokens(text, table);
	}

	/**
	 * Reads the template file and replaces its #KEY# tokens; an unreadable file gives "".
	 */
	public static String fillTemplate(String templatePath, Map table) {
		try {
			return replaceTokens(readFile(templatePath), table);
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to read template " + templatePath + ": " + e.getMessage());
			// Callers get "" rather than an exception and must tell this apart from an empty
			// template themselves.
			return "";
		}
	}

	// ---- strings ----

	public static String replace(String s, String from, String to, boolean all) {
		// An empty search string returns s unchanged; String.replace with "" would insert the
		// replacement between every character.
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		if (all) {
			return s.replace(from, to);
		}
		int pos = s.indexOf(from);
		// When all is false, only the first occurrence is replaced.
		return pos < 0 ? s : s.substring(0, pos) + to + s.substring(pos + from.length());
	}

	public static String replace(String s, String from, String to) {
		return replace(s, from, to, true);
	}

	public static String replaceAll(String s, String from, String to) {
		return replace(s, from, to, true);
	}

	public static String join(Collection items, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Iterator it = items.iterator(); it.hasNext();) {
			// Elements are appended with String.valueOf, so null shows as "null"; the separator
			// goes only between items, e.g. [a, b, c] with ", " gives "a, b, c".
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(sep);
			}
		}
		return sb.toString();
	}

	public static String join(Object[] items, String sep) {
		return join(Arrays.asList(items), sep);
	}

	public static String listToString(Collection items) {
		return join(items, ", ");
	}

	public static String joinBytes(byte[] bytes, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			// Bytes print as signed decimals, so 0xAB appears as -85.
			sb.append(bytes[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits a list separated by commas or semicolons into its trimmed, non-blank items.
	 */
	public static List splitList(String list) {
		List items = new ArrayList();
		if (list != null) {
			// Example: "a, b;;c ," gives [a, b, c]; empty and blank parts are dropped.
			String[] parts = list.split("[,;]");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) {
					items.add(parts[i].trim());
				}
			}
		}
		return items;
	}

	/**
	 * Pads the string on the right with c up to size characters; a longer string stays whole.
	 */
	public static String pad(String s, int size, char c) {
		// Pads on the right: pad("7", 3, '0') gives "700", and null is treated as "".
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < size) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The trimmed string; null gives null when keepNull is set, else "".
	 */
	public static String trim(String s, boolean keepNull) {
		return s == null ? (keepNull ? null : "") : s.trim();
	}

	/**
	 * Trims the string and folds each run of white space into one blank (lower-cased if asked).
	 */
	public static String normalize(String s, boolean toLowerCase) {
		if (s == null) {
			return "";
		}
		// Example: "  Foo \t Bar " becomes "Foo Bar".
		s = s.trim().replaceAll("\\s+", " ");
		return toLowerCase ? s.toLowerCase() : s;
	}

	/**
	 * Puts the escape character before each occurrence of c.
	 */
	public static String escapeChars(String s, char c, char escape) {
		// s must not be null; for example, escapeChars("a'b", '\'', '\\') gives a\'b.
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				sb.append(escape);
			}
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] hexToBytes(char[] hex) {
		// Two digits make one byte, so an odd count cannot be decoded; "1F" gives 31, and upper or
		// lower case both work.
		if (hex.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] out = new byte[hex.length / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex[2 * i], 16);
			int lo = Character.digit(hex[2 * i + 1], 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isTrue(String s) {
		// Only "true" or "yes" in any case, or "1", count as true; null and everything else give
		// false.
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes") || s.trim().equals("1"));
	}

	// ---- numbers ----

	/**
	 * True for an optional minus sign followed by digits that fit a long.
	 */
	public static boolean isNumeric(String s) {
		return MiscUtils.isNumeric(s);
	}

	public static boolean isNumber(String s) {
		return isNumeric(s);
	}

	public static boolean isInteger(String s) {
		// The range check keeps a later Integer.parseInt from throwing: "3000000000" is numeric
		// but gives false.
		return isNumeric(s) && Long.parseLong(s) >= Integer.MIN_VALUE && Long.parseLong(s) <= Integer.MAX_VALUE;
	}

	public static int parseIntOrDefault(String s, int def) {
		// Surrounding blanks are trimmed before parsing; null, blank and out-of-range text give
		// def.
		return isInteger(s == null ? null : s.trim()) ? Integer.parseInt(s.trim()) : def;
	}

	/**
	 * Parses a size such as "5mb", "200 KB", "1g" or "512" (bytes) into bytes.
	 * @return the size, or -1 when the text is no size
	 */
	public static long parseSize(String s) {
		if (s == null) {
			return -1;
		}
		String t = s.trim().toLowerCase();
		// Drops a trailing 'b' only when it follows k, m or g, so "5mb" becomes "5m" while "10b"
		// keeps its 'b' as the byte unit.
		if (t.endsWith("b") && t.length() > 1 && "kmg".indexOf(t.charAt(t.length() - 2)) >= 0) {
			t = t.substring(0, t.length() - 1);
		}
		long factor = 1;
		char unit = t.length() > 0 ? t.charAt(t.length() - 1) : ' ';
		if (unit == 'k') {
			factor = 1024L;
		} else if (unit == 'm') {
			factor = 1024L * 1024;
		} else if (unit == 'g') {
			factor = 1024L * 1024 * 1024;
		} else if (unit == 'b') {
			factor = 1;
		} else {
			// No unit letter, e.g. "512": the whole text is the number of bytes.
			unit = ' ';
		}
		if (unit != ' ') {
			t = t.substring(0, t.length() - 1).trim();
		}
		try {
			double d = Double.parseDouble(t);
			// Fractions are truncated after scaling: "1.5k" gives 1536 and "200 KB" gives 204800.
			// A lone "b" leaves "" to parse and yields -1, as does a negative number.
			return d < 0 ? -1 : (long) (d * factor);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A random number between low and high, both included.
	 */
	public static int randomInt(int low, int high) {
		return MiscUtils.randomInt(low, high);
	}

	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from RANDOM_CHARS.
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * An id of this machine that stays the same across restarts: a digest of its host name
	 * and hardware addresses.
	 */
	public static String getMachineId() {
		StringBuilder src = new StringBuilder();
		try {
			src.append(InetAddress.getLocalHost().getHostName());
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				// getHardwareAddress returns null for interfaces without one, such as loopback,
				// and those are left out.
				byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
				if (mac != null) {
					src.append('|').append(joinBytes(mac, ":"));
				}
			}
		} catch (IOException e) {
			// UnknownHostException and SocketException both land here. The id is then digested
			// from whatever was gathered, so it differs from the full one.
			LoggingFW.log(30000, "CommonUtils", "Machine id from partial data: " + e.getMessage());
		}
		// MD5 rendered as hex gives 32 characters. The result changes if the host name, any
		// hardware address or the interface order changes.
		return ByteEncoder.toText(ByteEncoder.encode(src.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The creation time in a public link id (creationTime "X" encodedIp security).
	 */
	public static long extractTimestamp(String id) {
		int pos = id == null ? -1 : id.indexOf('X');
		// The prefix before the first 'X' must be non-empty and numeric: "12345Xab" gives 12345,
		// while "Xab" or a missing 'X' throws.
		if (pos <= 0 || !isNumeric(id.substring(0, pos))) {
			throw new VelroniaException("No timestamp in id: " + id);
		}
		return Long.parseLong(id.substring(0, pos));
	}

	// ---- formatting ----

	public static String formatDate(long time) {
		// A SimpleDateFormat must not be shared between threads, so each call builds its own; the
		// JVM's default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	public static String formatDate(Date date) {
		return formatDate(date.getTime());
	}

	public static String formatTime(long time) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
	}

	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String formatTimestamp(long time) {
		return formatDateTime(time);
	}

	public static String currentDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}

	public static String getCurrentDateTime() {
		return currentDateTime();
	}

	/**
	 * A text that changes once a day (yyyyMMdd of today).
	 */
	public static String getCurrentDayMarker() {
		// Example: a call on any day gives that day's eight digits, year first, so plain string
		// comparison orders markers by date.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String formatDuration(long millis) {
		return MiscUtils.formatDuration(millis);
	}

	public static String formatElapsedTime(long millis) {
		return formatDuration(millis);
	}

	public static String formatSize(long bytes) {
		return MiscUtils.formatSize(bytes);
	}

	public static String formatBytes(long bytes) {
		return formatSize(bytes);
	}

	public static String toReadableSize(long bytes) {
		return formatSize(bytes);
	}

	public static String formatNumber(long n) {
		return MiscUtils.formatNumber(n);
	}

	public static String formatAmount(double amount) {
		// Uses the default locale's symbols; 1234.5 gives "1,234.50" in English locales.
		return new DecimalFormat("#,##0.00").format(amount);
	}

	public static String formatPercent(double percent) {
		// At most one decimal digit: 12.34 gives "12.3%" and 50.0 gives "50%".
		return new DecimalFormat("0.#").format(percent) + "%";
	}

	// ---- time ----

	public static void sleep(int millis) {
		MiscUtils.sleep(millis);
	}

	public static long millisHoursAgo(int hours) {
		// The long literal makes the product a long, so large hour counts do not overflow int: 24
		// subtracts 86400000.
		return System.currentTimeMillis() - hours * 3600000L;
	}

	/**
	 * A fixed point in time (when this class was loaded) that times are counted from.
	 */
	public static long getReferenceTime() {
		return REFERENCE_TIME;
	}

	// ---- network ----

	public static boolean isValidIPAddress(String s) {
		// Needs four dot-separated groups of one to three digits; leading zeros such as "01" pass.
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		String[] parts = s.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			if (Integer.parseInt(parts[i]) > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean isIpAddress(String s) {
		return isValidIPAddress(s);
	}

	/**
	 * True for an IP address or a host name made of letters, digits, '-' and dots.
	 */
	public static boolean isValidHost(String s) {
		// Each dot-separated label starts and ends with a letter or digit and may contain '-' in
		// between; underscores and empty labels fail.
		return s != null && (isValidIPAddress(s)
				|| s.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,62}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,62}[A-Za-z0-9])?)*"));
	}

	public static boolean isValidPort(String s) {
		// Accepts 1 to 65535; "0" and "65536" fail.
		return isInteger(s) && Integer.parseInt(s) > 0 && Integer.parseInt(s) <= 65535;
	}

	/**
	 * The client address from an X-Forwarded-For value ("client, proxy1, proxy2"):
	 * the first entry, or the last (the nearest proxy's peer) when first is false.
	 */
	public static String parseForwardedIp(String header, boolean first) {
		List entries = splitList(header);
		if (entries.isEmpty()) {
			// A null or blank header has no entries and is returned as given.
			return header;
		}
		// Example: "A, B ; C" gives "A" when first is set and "C" otherwise; commas and semicolons
		// both separate.
		return (String) entries.get(first ? 0 : entries.size() - 1);
	}

	public static String parseForwardedAddress(String header, boolean first) {
		return parseForwardedIp(header, first);
	}

	public static String extractClientAddress(String header, boolean first) {
		return parseForwardedIp(header, first);
	}

	// ---- debugging ----

	/**
	 * Logs (at debug level) where the given throwable was created, i.e. who called.
	 */
	public static void traceCaller(Throwable t) {
		// Checks the level first, so the throwable is only logged when debug output is on.
		if (LoggingFW.isDebugEnabled("CommonUtils")) {
			LoggingFW.log(10000, "CommonUtils", "Call trace", t);
		}
	}
}
