<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Add a folder to a user</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Add a folder to <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("ul")) %></h2>
<form method="post" action="app">
<input type="hidden" name="operation" value="mngUsers">
<input type="hidden" name="st" value="associateFolderToUser">
<input type="hidden" name="ul" value="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("ul")) %>">
Folder <select name="folderName">${existingFolders}</select><br>
<label><input type="checkbox" name="read" value="1" checked> Read</label>
<label><input type="checkbox" name="write" value="1"> Write</label>
<label><input type="checkbox" name="includeFolders" value="1" checked> Include sub-folders</label><br>
<input type="submit" value="Add">
</form>
<p><a href="app?operation=mngUsers">Users</a></p>
</body></html>
