<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Files</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Files of <%= StringEscapeUtils.escapeHtml((String) request.getAttribute("loggedInUser")) %></h2>
<applet code="com.velronia.wefmanager.client.SynaManApplet" archive="wefmanager.jar" width="100%" height="600">
<param name="sid" value="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("sid")) %>">
</applet>
<p><% if ("true".equals(request.getAttribute("abs"))) { %><a href="app?operation=explore&fb=aj">Browser view</a> | <% } %>
<a href="app?operation=logout">Log out</a></p>
</body></html>
