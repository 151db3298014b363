package com.velronia.wefmanager.client;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

/**
 * Stand-in for the web browser that hosts SynaManApplet (no browser runs applets any more).
 * It does the browser's part: it logs in and keeps the session cookie for the applet's requests,
 * reads the sid that the server's applet page (RExplore.jsp) hands to the applet, and runs the
 * applet in a frame with the server as its codebase.
 * Usage: AppletHost &lt;server URL&gt; &lt;user&gt; &lt;password&gt;
 */
public final class AppletHost implements AppletStub {
	private final URL codeBase;
	private final String sid;

	private AppletHost(URL codeBase, String sid) {
		this.codeBase = codeBase;
		this.sid = sid;
	}

	public static void main(String[] args) throws Exception {
		// The browser shares its session cookie with the applet's connections.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		String server = args[0].endsWith("/") ? args[0] : args[0] + "/";
		request(server + "app?operation=login", "user=" + URLEncoder.encode(args[1], "UTF-8") + "&pwd=" + URLEncoder.encode(args[2], "UTF-8"));
		String page = request(server + "app?operation=rExplore", null);
		Matcher m = Pattern.compile("name=[\"']?sid[\"']?[^>]*?value=[\"']([^\"']+)").matcher(page);
		if (!m.find()) throw new IllegalStateException("The applet page gave no sid (sign-in failed, or the server refused the page):\n" + page);

		SynaManApplet applet = new SynaManApplet();
		applet.setStub(new AppletHost(new URL(server), m.group(1)));
		JFrame frame = new JFrame("Applet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(800, 600);
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	private static String request(String url, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Always true here. A browser marks an applet active only from just before start until just
	 * before stop.
	 */
	public boolean isActive() { return true; }
	/**
	 * Returns the server URL, while a browser returns the URL of the page that embeds the applet.
	 */
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	/**
	 * Answers only sid. A browser answers every param given to the applet on its page.
	 */
	public String getParameter(String name) { return "sid".equals(name) ? sid : null; }
	/**
	 * Null here, while a browser hands the applet its context, so any applet call made through
	 * this result fails.
	 */
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
}
