<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<% Object id = request.getAttribute("id"); %>
<html><head><title>Upload complete</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Your files have been uploaded</h2>
<% if (id != null) { %>
<p><a href="app?operation=pubopp&id=<%= StringEscapeUtils.escapeHtml(id.toString()) %>">Upload more files</a></p>
<% } %>
</body></html>
