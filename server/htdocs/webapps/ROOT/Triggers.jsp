<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.wefmanager.bean.TriggerBean" %>
<html><head><title>Triggers</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Triggers</h2>
<ul>${errorMsg}</ul>
<table border="1">
<tr><th>Name</th><th>Events</th><th>Command</th><th>Criteria</th><th>Expires</th><th></th></tr>
<%
List list = (List) request.getAttribute("triggers");
for (int i = 0; list != null && i < list.size(); i++) {
	TriggerBean t = (TriggerBean) list.get(i);
%>
<tr><td><%= t.getFriendlyName() %></td><td><%= t.getTriggerTypeString() %></td><td><%= t.getExecutablePath() %></td>
<td><%= t.getCriteria() %></td><td><%= t.getExpirationDateString() %></td>
<td><a href="app?operation=triggers&st=modiT&i=<%= i %>">Modify</a> <a href="app?operation=triggers&st=remT&i=<%= i %>">Remove</a></td></tr>
<% } %>
</table>
<p><a href="app?operation=triggers&st=addT">New trigger</a></p>
</body></html>
