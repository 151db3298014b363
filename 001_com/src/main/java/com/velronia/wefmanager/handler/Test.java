/*
 * Debug page that prints the "sample" parameter to standard output four ways: as received,
 * URL-encoded in UTF-8, decoded back, and HTML-escaped. It then renders Test.jsp with the context
 * menu and forms hidden.
 */
package com.velronia.wefmanager.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A simple test page that prints a sample parameter in encoded and decoded forms.
 */
public class Test extends SynaManHandler {
	
	public boolean handle(){
		super.handle();
		request.setAttribute("hideContextMenu", "true");
		request.setAttribute("hideForms", "true");
		
		String str = request.getParameter("sample");

		// Encode parameter into a URL and decode immediately.
		try {
			System.out.println(str);
			String encoded = URLEncoder.encode(str, "UTF-8");
			System.out.println(encoded);
			String decoded = URLDecoder.decode(encoded, "UTF-8");
			System.out.println(decoded);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The escaped value is only printed, and nothing from it is put on the request.
		str = StringEscapeUtils.escapeHtml(str);
		System.out.println(str);

		dispatchToJsp("Test.jsp");
		return true;
	}
}
