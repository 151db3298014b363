<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.velronia.wefmanager.users.UserHolder" %>
<html><head><title>Plex users</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Plex users</h2>
<p>Public links are <%= "true".equalsIgnoreCase(String.valueOf(request.getAttribute("enablePublicLinks"))) ? "allowed" : "not allowed" %> for everyone else; for Plex users it is the other way round.</p>
<ul>
<% for (Object o : (List) request.getAttribute("users")) { UserHolder u = (UserHolder) o; %>
<li><%= u.getLogin() %> <a href="app?operation=aconfig&st=delPlex&login=<%= java.net.URLEncoder.encode(u.getLogin(), "UTF-8") %>">Remove</a></li>
<% } %>
</ul>
<form method="post" action="app?operation=aconfig">
<input type="hidden" name="st" value="addPlex">
Login <input type="text" name="login"> <input type="submit" value="Add">
</form>
<p><a href="app?operation=aconfig">Advanced settings</a></p>
</body></html>
