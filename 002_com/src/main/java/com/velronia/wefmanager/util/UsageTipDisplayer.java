/*
 * Returns the usage-tip HTML once per browser. A SynaManUsageTip cookie marks the tip as already
 * shown. Otherwise the cookie is set and the tip text is read from usageTips.htm in the config
 * folder, after writing a default file if none exists.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Supplies usage tips, tracked with a cookie so they are not sent again.
 */
public final class UsageTipDisplayer
{
	public final String getUsageTip( final HttpServletRequest aRequest, final HttpServletResponse aResponser) {
		final Cookie c[] = aRequest.getCookies();
		if( c != null && c.length > 0) {
			for( int i=0; i<c.length; i++) {
				final Cookie x = c[i];
				if( x.getName().equalsIgnoreCase( "SynaManUsageTip")) {
					LoggingFW.log( 10000, "UsageTipDisplayer", "SynaManUsageTip cookie found");
					return null;
				}
			}
		}
		final Cookie synamanCookie = new Cookie( "SynaManUsageTip", "true");
		// setMaxAge takes seconds, so 3600000 * 12 = 43,200,000 seconds, roughly 500 days.
		synamanCookie.setMaxAge( 3600000 * 12);
		// The cookie is added before the tip is loaded, so a failed read still marks the tip as
		// shown.
		aResponser.addCookie( synamanCookie);
		LoggingFW.log( 10000, "UsageTipDisplayer", "Cookie added");

		final File f = new File( StaticConfig.getInstance().getConfigFolder(), "usageTips.htm");
		String str = "";
		if( ! f.exists()) {
			str = "<b>Usage Tips</b><br><ul><li>Double click files to download</li><li>Click the right mouse button for more options</li><li>Select multiple files to download them together</li></ul>";
			CommonUtils.saveToFile( f, str, "UTF-8");
		}
		else {
			try {
				str = CommonUtils.readFile( f, "UTF-8");
			}
			catch( final IOException e) {
				LoggingFW.log( 40000, this, "Unable to read usageTips.htm - " + e.getMessage());
			}
		}
		// An empty or unreadable file leaves str empty and yields null, the same result as when
		// the cookie already exists.
		if( str.length() > 0) {
			LoggingFW.log( 10000, "UsageTipDisplayer", "Sending usage tip during configuration");
			return str;
		}
		return null;
	}	
}
