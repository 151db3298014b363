/*
 * Holds the server URL, user ID and password and turns them into request URLs for the server's app
 * endpoint. getBaseUrl derives the endpoint from the stored URL, and buildWsdnUrl and buildWsUrl
 * append operation parameters to it. toForwardSlashes normalises Windows paths before they are
 * encoded.
 */
package com.velronia.wefmanager.client;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import com.velronia.utils.MiscUtils;
import com.velronia.utils.OsDetector;

/**
 * Bean object used to store user's connection information.
 */
public class ConnectionSettings2
{
	/** the server URL */
	private URL serverUrl;

	/** the user id */
	private String userId;

	/** the password */
	private String password;

	private ItemInfo tracker = new ItemInfo();

	/**
	 * Builds a WSDN call URL.
	 * 
	 * @param server the server name
	 * @param path the path to download
	 * @param filename the file name to download
	 */
	public final String buildWsdnUrl(final String server, final String path, final String filename)
	{
		// One leading slash is dropped, so path "/docs" with filename "a.txt" on server "s" yields
		// fn=s$docs/a.txt when urlEncode leaves those characters unchanged.
		String a = path;
		if (a != null && a.startsWith("/"))
		{
			a = a.substring(1);
		}

		a = ConnectionSettings2.toForwardSlashes(a);

		final String fn = ConnectionSettings2.toForwardSlashes(filename);
		final String fileServer = MiscUtils.urlEncode(server, "UTF-8");
		final String pathPart = MiscUtils.urlEncode(a, "UTF-8") + "/" + MiscUtils.urlEncode(fn, "UTF-8");

		final String fileName = fileServer + "$" + pathPart;
		final String url = this.getBaseUrl(true) + "?operation=wsdn&fn=" + fileName;
		return url;
	}

	/**
	 * Builds a WS call URL carrying the user credentials.
	 * 
	 * @param serverName the server name
	 */
	public final String buildWsUrl(final String serverName)
	{
		try
		{
			// User ID and password travel in the query string, each URL-encoded as UTF-8, and the
			// encoded server name is followed by '$'.
			final String fn = URLEncoder.encode(serverName, "UTF-8") + "$";
			final String url = this.getBaseUrl(true) + "?operation=ws&s=11" + "&u="
					+ URLEncoder.encode(this.userId, "UTF-8") + "&p="
					+ URLEncoder.encode(this.password, "UTF-8") + "&fn=" + fn;

			return url;
		}
		catch (final java.io.UnsupportedEncodingException uee)
		{
			// Fallback path appends the raw values without encoding.
			final String fn = serverName + "$";
			final String url = this.getBaseUrl(true) + "?operation=ws&s=11" + "&u=" + this.userId + "&p="
					+ this.password + "&fn=" + fn;
			return url;
		}
	}

	/**
	 * On Windows, replaces every '\' with '/'; otherwise returns the path unchanged.
	 * 
	 * @param path the path.
	 */
	public static String toForwardSlashes(final String path)
	{
		// Off Windows the same reference is returned unchanged; on Windows "a\b" becomes "a/b".
		if (!OsDetector.isWindows())
		{
			return path;
		}
		final StringBuffer sb = new StringBuffer();

		final char[] array = path.toCharArray();
		for (int i = 0; i < array.length; i++)
		{
			if (array[i] == '\\')
			{
				sb.append('/');
			}
			else
			{
				sb.append(array[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the tracker.
	 * 
	 * @return ItemInfo object
	 */
	public final ItemInfo getTracker()
	{
		return this.tracker;
	}

	public final URL getServerUrl()
	{
		return this.serverUrl;
	}

	public final String getBaseUrl(final boolean addSuffix)
	{
		// With no URL set the result is an empty string, so built URLs then begin with the query
		// part.
		if (this.serverUrl == null)
		{
			return "";
		}

		final String a = this.serverUrl.toString();
		if (!addSuffix)
		{
			return a;
		}

		// Text ending in "app" is kept as is; text ending in "/" gets "app", and any other text
		// gets "/app", so both "h" and "h/" give "h/app".
		if (a.endsWith("app"))
		{
			return a;
		}
		else if (a.endsWith("/"))
		{
			return a + "app";
		}
		else
		{
			return a + "/app";
		}
	}

	public final String getUserId()
	{
		return this.userId;
	}

	public final String getPassword()
	{
		return this.password;
	}

	public final void setServerUrl(final URL serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	public final void setUserId(final String userId)
	{
		this.userId = userId;
	}

	public final void setPassword(final String password)
	{
		this.password = password;
	}
}
