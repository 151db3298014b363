/*
 * Builds the optional custom skin from a remote HTML page and keeps it in one shared instance. The
 * first getInstance call runs reload, which re-reads branded.css into the static customCss. When a
 * template URL is set and the licence status is above 2, reload then fetches the page and cuts it
 * at the head, the body tag and the ##CONTENT## marker into four strings. Pages should use those
 * strings only while isEnabled is true, and getLoadStatus carries the last fetch or layout error.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.Brander;

import java.io.File;
import java.io.IOException;

/**
 * The custom skin: an HTML page fetched from the branding's custom template URL (kept only above
 * licence status 2), cut into the parts that the pages put around their own content. The template
 * marks the place of the content with ##CONTENT##. The custom CSS is branded.css of the branding
 * resources.
 */
public final class BrandingTemplate {

	private static BrandingTemplate instance = null;
	/**
	 * Static, so it is shared by all callers of getCustomCss.
	 */
	private static String customCss = "";

	private String loadStatus = null;
	private boolean enabled = false;
	private String endingHead = "";
	private String fromEndingHeadToBody = "";
	private String entireHeaderAfterBody = "";
	private String footer = "";

	private BrandingTemplate() {
		reload();
	}

	public static synchronized BrandingTemplate getInstance() {
		if (instance == null) {
			instance = new BrandingTemplate();
		}
		return instance;
	}

	public static String getCustomCss() {
		return customCss;
	}

	/**
	 * Reads the custom CSS and fetches the template again.
	 */
	public synchronized void reload() {
		File css = new File(new File(Brander.getInstance().getBrandingFolder(), "resources"), "branded.css");
		try {
			// A missing file gives an empty CSS; a read error keeps the previous value, because
			// the assignment never happens.
			customCss = css.exists() ? CommonUtils.readFile(css) : "";
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + css + ". " + e.getMessage());
		}

		// Reset before any early return, so a missing URL, a low licence or a bad page leaves the
		// template off. The four parts keep their last values, which is why callers must check
		// isEnabled.
		enabled = false;
		loadStatus = null;
		String url = Brander.getInstance().getCustomTemplateUrl();
		if (url == null || url.trim().length() == 0 || new LicenseManager().getLicenseStatus() <= 2) {
			return;
		}
		String page;
		try {
			page = CommonUtils.fetchUrl(url.trim());
		} catch (VelroniaException e) {
			loadStatus = "Unable to load the template from " + url + ". " + e.getMessage();
			LoggingFW.log(40000, this, loadStatus);
			return;
		}
		// Tags are found in the lower-cased copy, so <HEAD> and <Body> match, but the marker is
		// looked up in the page exactly as written.
		String lower = page.toLowerCase();
		int headEnd = lower.indexOf("</head>");
		int headStart = lower.indexOf("<head");
		int bodyStart = lower.indexOf("<body");
		int bodyTagEnd = bodyStart < 0 ? -1 : lower.indexOf('>', bodyStart);
		int content = page.indexOf("##CONTENT##");
		int bodyEnd = lower.lastIndexOf("</body>");
		// Each index must follow the one before, and a missing tag or marker gives -1 and fails
		// one of the tests. Example: <html><head><title>T</title></head><body
		// class=x>TOP##CONTENT##END</body></html> gives <title>T</title>, then <body class=x>,
		// then TOP before the content and END after it.
		if (headStart < 0 || headEnd < headStart || bodyTagEnd < headEnd || content < bodyTagEnd || bodyEnd < content) {
			loadStatus = "The template at " + url + " needs a head, a body and ##CONTENT## in the body.";
			LoggingFW.log(40000, this, loadStatus);
			return;
		}
		endingHead = page.substring(lower.indexOf('>', headStart) + 1, headEnd);
		fromEndingHeadToBody = page.substring(headEnd + "</head>".length(), bodyTagEnd + 1);
		entireHeaderAfterBody = page.substring(bodyTagEnd + 1, content);
		footer = page.substring(content + "##CONTENT##".length(), bodyEnd);
		enabled = true;
	}

	/**
	 * @return null if the template loaded (or none is set), otherwise the error
	 */
	public String getLoadStatus() {
		return loadStatus;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** What the template has in its head. */
	public String getEndingHead() {
		return endingHead;
	}

	/** From the end of the head to the body tag, included. */
	public String getFromEndingHeadToBody() {
		return fromEndingHeadToBody;
	}

	/** What comes in the body before the content. */
	public String getEntireHeaderAfterBody() {
		return entireHeaderAfterBody;
	}

	/** What comes in the body after the content. */
	public String getFooter() {
		return footer;
	}
}
