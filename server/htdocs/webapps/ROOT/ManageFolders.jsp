<%@ page contentType="text/html; charset=UTF-8" import="java.io.File,java.util.List,java.net.URLEncoder,com.velronia.wefmanager.users.FolderHolder,com.velronia.ajaxofd.server.FolderManager,org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Folders</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Shared folders</h2>
<p>${infoMessage}</p>
<table border="1">
<tr><th>Shared name</th><th>Path</th><th>Public read</th><th>Public write</th><th>Users</th><th></th></tr>
<%
List folders = (List) request.getAttribute("folders");
for (int i = 0; folders != null && i < folders.size(); i++) {
	FolderHolder f = (FolderHolder) folders.get(i);
%>
<tr><td><%= StringEscapeUtils.escapeHtml(f.getSharedName()) %></td><td><%= StringEscapeUtils.escapeHtml(f.getPath()) %></td>
<td><%= f.isPublicRead() %></td><td><%= f.isPublicWrite() %></td><td><%= f.getUserCount() %></td>
<td><a href="app?operation=folderNotifications&fn=<%= f.getPkNameNeverNullHtmlSafe() %>">Notifications</a>
<a href="app?operation=mngFolders&st=removeFolder&fn=<%= f.getPkNameNeverNullHtmlSafe() %>">Remove</a></td></tr>
<% } %>
</table>
<%
String selectedPath = request.getParameter("selectedPath");
if (selectedPath == null) {
	selectedPath = "";
}
%>
<h3>Add or update a folder</h3>
<form method="post" action="app">
<input type="hidden" name="operation" value="mngFolders">
<input type="hidden" name="st" value="addFolder">
Shared name <input type="text" name="sharedName"><br>
Path on the server <input type="text" name="selectedPath" size="60" value="<%= StringEscapeUtils.escapeHtml(selectedPath) %>"><br>
<label><input type="checkbox" name="publicRead" value="1"> Public read</label>
<label><input type="checkbox" name="publicWrite" value="1"> Public write</label><br>
<input type="submit" value="Save">
</form>
<% if (request.getAttribute("showOpenFileDlg") != null) {
	// Server folder picker: each link opens this page again with that folder as the path
	String[] names = selectedPath.length() == 0 ? FolderManager.getInstance().getRootNames(request)
		: FolderManager.getInstance().getFolderNames(request, selectedPath);
%>
<h3>Folders on the server<%= selectedPath.length() == 0 ? "" : " in " + StringEscapeUtils.escapeHtml(selectedPath) %></h3>
<ul>
<% if (selectedPath.length() > 0) {
	String parent = new File(selectedPath).getParent();
%>
<li><a href="app?operation=mngFolders&selectedPath=<%= URLEncoder.encode(parent == null ? "" : parent, "UTF-8") %>">..</a></li>
<% }
for (int i = 0; names != null && i < names.length; i++) {
	String path = selectedPath.length() == 0 ? names[i] : new File(selectedPath, names[i]).getPath();
%>
<li><a href="app?operation=mngFolders&selectedPath=<%= URLEncoder.encode(path, "UTF-8") %>"><%= StringEscapeUtils.escapeHtml(names[i]) %></a></li>
<% } %>
</ul>
<% } %>
<% if (request.getAttribute("showGnoti") != null) { %>
<p><a href="app?operation=globalNotifications">Global notifications</a></p>
<% } %>
<p><a href="app?operation=mngUsers">Users</a></p>
</body></html>
