<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.net.URLEncoder,com.velronia.wefmanager.users.UserHolder,org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Users</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Users</h2>
<p>${errorMessage}</p>
<form method="get" action="app">
<input type="hidden" name="operation" value="mngUsers">
Filter <input type="text" name="filter" value="${filter}">
<input type="submit" value="Apply">
</form>
<table border="1">
<tr><th>Login</th><th>Full name</th><th>Folders (sub-folders, read, write)</th><th></th></tr>
<%
String filter = (String) request.getAttribute("filter");
List users = (List) request.getAttribute("users");
for (int i = 0; users != null && i < users.size(); i++) {
	UserHolder u = (UserHolder) users.get(i);
	if (!u.matches(filter)) {
		continue;
	}
	String ul = URLEncoder.encode(u.getLogin(), "UTF-8");
%>
<tr><td><%= StringEscapeUtils.escapeHtml(u.getLogin()) %></td><td><%= StringEscapeUtils.escapeHtml(u.getFullNameNeverBlank()) %></td>
<td><%= u.getFolderMappingForHtml(response) %></td>
<td><a href="app?operation=mngUsers&st=modifyUser&ul=<%= ul %>">Modify</a>
<a href="app?operation=mngUsers&st=addFolderToUser&ul=<%= ul %>">Add folder</a>
<a href="app?operation=mngUsers&st=loginUrl&ul=<%= ul %>">Login URL</a>
<a href="app?operation=mngUsers&st=removeUser&ul=<%= ul %>">Remove</a></td></tr>
<% } %>
</table>
<p><a href="app?operation=mngUsers&st=addUser">New user</a> |
<a href="app?operation=mngUsers&st=assignHomeDir">Assign a home directory to every user</a> |
<a href="app?operation=mngFolders">Folders</a></p>
</body></html>
