<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Files</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Files of <%= StringEscapeUtils.escapeHtml((String) request.getAttribute("loggedInUser")) %></h2>
<ul>
<li><a href="app?operation=mdh">Browse your folders: view, download, upload, zip, unzip, delete</a></li>
<li><a href="app?operation=loadEb">Open the desktop client</a></li>
<% if ("true".equals(request.getAttribute("abs"))) { %><li><a href="app?operation=explore&fb=ap">Applet view</a></li><% } %>
<li><a href="app?operation=viewpl">Your public links</a></li>
<% if (request.getAttribute("includeConfTab") != null) { %><li><a href="app?operation=config">Configuration</a></li><% } %>
<li><a href="app?operation=logout">Log out</a></li>
</ul>
</body></html>
