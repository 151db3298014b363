<%@ page contentType="text/html; charset=UTF-8" import="com.velronia.sradef.util.VersionManager" %>
<html><head><title>Check for updates</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Check for updates</h2>
<p>This version: <%= VersionManager.getInstance().getFullVersion() %></p>
<% if ("yes".equals(request.getAttribute("isAvailable"))) { %>
<p>A new build is available: <%= VersionManager.getInstance().getNewBuildNumber() %>.</p>
<% } else { %>
<p>You are using the latest version.</p>
<% } %>
<p><a href="app?operation=about">About</a></p>
</body></html>
