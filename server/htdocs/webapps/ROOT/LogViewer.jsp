<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.commons.lang.StringEscapeUtils,com.velronia.wefmanager.util.AuditLogReader" %>
<html><head><title>Audit log</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Audit log</h2>
<form method="get" action="app">
<input type="hidden" name="operation" value="auditLogs">
Filter <input type="text" name="filter" value="${param.filter}">
Lines <input type="text" name="lineCount" size="5" value="${empty param.lineCount ? 100 : param.lineCount}">
<input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Date</th><th>Time</th><th>IP address</th><th>Session</th><th>User</th><th>Event</th><th>Details</th></tr>
<%
List list = (List) request.getAttribute("logLines");
for (int i = 0; list != null && i < list.size(); i++) {
	AuditLogReader r = new AuditLogReader(String.valueOf(list.get(i)));
%>
<tr><td><%= r.getDate() %></td><td><%= r.getTime() %></td><td><%= r.getIpAddress() %></td><td><%= r.getSessionId() %></td>
<td><%= StringEscapeUtils.escapeHtml(r.getUserId()) %></td><td><%= r.getEvent() %></td><td><%= StringEscapeUtils.escapeHtml(r.getMessage()) %></td></tr>
<% } %>
</table>
</body></html>
