<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%
String id = request.getParameter("id");
if (id == null) {
	id = (String) session.getAttribute("SelectedPublicLinkId");
}
%>
<html><head><title>Password required</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>This link is protected by a password</h2>
<% if (request.getParameter("password") != null) { %>
<p>The password is not correct.</p>
<% } %>
<form method="post" action="app">
<input type="hidden" name="operation" value="pubopp">
<input type="hidden" name="id" value="<%= StringEscapeUtils.escapeHtml(id == null ? "" : id) %>">
Password: <input type="password" name="password"> <input type="submit" value="Continue">
</form>
</body></html>
