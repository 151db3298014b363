<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<html><head><title>Configuration</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Configuration</h2>
<ul>
<li><a href="app?operation=config&st=main">Ports, mail server, security, HTTP proxy</a></li>
<li><a href="app?operation=aconfig">Advanced settings and branding</a></li>
<li><a href="app?operation=mngUsers">Users</a><%= "false".equals(request.getAttribute("bn")) ? " (this edition allows a limited number of users)" : "" %></li>
<li><a href="app?operation=mngFolders">Shared folders</a></li>
<li><a href="app?operation=importCert">SSL certificate</a></li>
<li><a href="app?operation=sBrand">Server branding</a></li>
<li><a href="app?operation=discovery">Discovery (a name for this server on the Internet)</a></li>
<li><a href="app?operation=troubleshoot">Troubleshooting</a> (<a href="app?operation=troubleShootOld">port test only</a>)</li>
<li><a href="app?operation=showEnv">Environment</a></li>
<li><a href="app?operation=triggers">Triggers</a> | <a href="app?operation=auditLogs">Audit log</a> | <a href="app?operation=showActivity">Recent activity</a></li>
</ul>
<h3>Locations of the shared folders</h3>
<ul>
<% for (Object p : (List) request.getAttribute("sharedFolderList")) { %><li><%= p %></li><% } %>
</ul>
<p><a href="app">Home</a></p>
</body></html>
