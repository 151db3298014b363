/*
 * A servlet filter that answers 404 to direct requests for JSP pages, unless the allowJsp init
 * parameter switches blocking off or the exact path is on the allow list. Every other request goes
 * down the chain unchanged.
 */
package com.velronia.wefmanager.bean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebFilter implements Filter {
	
	/**
	 * Exact servlet paths that are still served while blocking is on; init adds
	 * /DownloadStatus.jsp.
	 */
	private List allowedJsps = new ArrayList();
	private boolean blockJsp = true;

	public void destroy() {
		
	}

	public void doFilter(ServletRequest request, ServletResponse response, 
			FilterChain chain) throws IOException, ServletException {

		if( blockJsp && request instanceof HttpServletRequest) {
			String servletPath = ((HttpServletRequest)request).getServletPath();
			// The match uses the path suffix and exact list membership, so /DownloadStatus.jsp
			// passes but /sub/DownloadStatus.jsp is rejected.
			if( servletPath != null && servletPath.endsWith( ".jsp") && allowedJsps.contains( servletPath) == false) {
				if( response instanceof HttpServletResponse)
					((HttpServletResponse)response).sendError( HttpServletResponse.SC_NOT_FOUND);				
				
				// Returns without calling the chain, so a blocked request never reaches the JSP; a
				// non-HTTP response simply gets nothing written.
				return;
			}			
		}

		chain.doFilter(request, response);
	}

	public void init(FilterConfig config) {
		String encoding = config.getInitParameter("encoding");
		
		if( encoding != null) {
			encoding = encoding.trim();
		}
		
		String allowJsp = config.getInitParameter("allowJsp");
		if( allowJsp != null) {
			// Only the exact string true turns blocking off; TRUE, or a value with surrounding
			// spaces, keeps it on.
			blockJsp =  !((allowJsp.equals( "true")));
		}
		
		this.allowedJsps.add( "/DownloadStatus.jsp");
	}
}
