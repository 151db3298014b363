<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.commons.lang.StringEscapeUtils,com.velronia.wefmanager.bean.NotificationBean" %>
<html><head><title>Folder notifications</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Notifications for folder <%= StringEscapeUtils.escapeHtml(request.getParameter("fn")) %></h2>
<table border="1">
<tr><th>Email</th><th>Upload</th><th>Download</th><th></th></tr>
<%
List list = (List) request.getAttribute("existingNotifications");
for (int i = 0; list != null && i < list.size(); i++) {
	NotificationBean n = (NotificationBean) list.get(i);
%>
<tr><td><%= n.getEmail() %></td><td><%= n.isUpload() %></td><td><%= n.isDownload() %></td>
<td><a href="app?operation=folderNotifications&st=remove&fn=<%= java.net.URLEncoder.encode(request.getParameter("fn"), "UTF-8") %>&email=<%= java.net.URLEncoder.encode(n.getEmail(), "UTF-8") %>">Remove</a></td></tr>
<% } %>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="folderNotifications">
<input type="hidden" name="st" value="add">
<input type="hidden" name="fn" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("fn")) %>">
Email <input type="text" name="email">
<label><input type="checkbox" name="upload" value="1"> Upload</label>
<label><input type="checkbox" name="download" value="1"> Download</label>
<input type="submit" value="Add or update">
</form>
<p><a href="app?operation=mngFolders">Folders</a></p>
</body></html>
