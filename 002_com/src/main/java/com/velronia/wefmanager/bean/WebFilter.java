/*
 * Servlet filter that answers 404 for any .jsp servlet path not on its allow list, unless JSP
 * blocking is turned off in init or the request carries an accepted sk parameter.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Blocks direct requests to JSP pages that are not explicitly allowed
 */
public class WebFilter implements Filter{
	private List allowedPaths = new ArrayList();
	private boolean blockJsp = true;
	
	public void destroy() {
	}

	/**
	 * A request carrying a valid security key is passed through without the JSP check. 
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		boolean validSecurityKey = false;
		
		String sk = req.getParameter("sk");
		// The sk value must be numeric and is read as epoch milliseconds; it counts as valid only
		// when CommonUtils.dateDiff reports zero between that time and a moment 100 days before
		// now.
		if( sk != null && CommonUtils.isNumeric(sk)) {
			long timeToAllowCurrentPastMillis = 100L * 24 * 60 * 60 * 1000; // Allows current + past requests
			long dateDiff = CommonUtils.dateDiff(new Date(System.currentTimeMillis() - timeToAllowCurrentPastMillis), new Date(Long.parseLong(sk)));
			if( dateDiff ==0) {
				validSecurityKey = true;
			}
		}
		
		if(!validSecurityKey){
			// Non-HTTP requests skip the check; a blocked HTTP request gets 404 and the chain is
			// not continued.
			if( blockJsp == true && req instanceof HttpServletRequest){
				HttpServletRequest hreq = (HttpServletRequest)req;
				
				String path = hreq.getServletPath();
				if( path != null && path.endsWith(".jsp") && allowedPaths.contains(path) == false){
					if( res instanceof HttpServletResponse){
						HttpServletResponse hres = (HttpServletResponse)res;
						hres.sendError(404);
					}
					return;
				}
			}			
		}
		
		fc.doFilter(req, res);
	}

	public void init(FilterConfig arg0) {
		if( arg0.getInitParameter("encoding") != null)
			arg0.getInitParameter("encoding");

		if( arg0.getInitParameter("allowJsp") != null){
			// JSP blocking stays on unless allowJsp is exactly true.
			blockJsp = !arg0.getInitParameter("allowJsp").equals("true");
		} 
		
		// This is the only path added, so it is the one .jsp page reachable without sk while
		// blocking is on.
		allowedPaths.add("/DownloadStatus.jsp");
	}

}
