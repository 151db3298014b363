<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.commons.lang.StringEscapeUtils,com.velronia.wefmanager.bean.ActivityHolder" %>
<html><head><title>Activity</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Recent activity</h2>
<table border="1">
<tr><th>User</th><th>IP address</th><th>Event</th><th>Details</th><th>Last activity</th></tr>
<%
List list = (List) request.getAttribute("activities");
for (int i = 0; list != null && i < list.size(); i++) {
	ActivityHolder a = (ActivityHolder) list.get(i);
%>
<tr><td><%= StringEscapeUtils.escapeHtml(a.getUserId()) %></td><td><%= a.getIpAddress() %></td><td><%= a.getEvent() %></td><td><%= StringEscapeUtils.escapeHtml(a.getData()) %></td>
<td><%= a.getLastActivityString() %></td></tr>
<% } %>
</table>
</body></html>
