<%@ page contentType="text/html; charset=UTF-8" %>
<%
boolean modify = "true".equals(request.getAttribute("modifyUser"));
%>
<html><head><title>User</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2><%= modify ? "Modify user" : "New user" %></h2>
<form method="post" action="app">
<input type="hidden" name="operation" value="mngUsers">
<input type="hidden" name="st" value="saveUser">
<input type="hidden" name="modifyUser" value="<%= modify %>">
<% if (modify) { %><input type="hidden" name="oldLogin" value="${oldLogin}"><% } %>
Full name <input type="text" name="fullName" value="${fullName}"><br>
Login <input type="text" name="login" value="${login}"><br>
Password <input type="password" name="password"><%= modify ? " (leave blank to keep it)" : "" %><br>
Email <input type="text" name="email" value="<%= "true".equals(request.getAttribute("emailAndLoginAreSame")) ? "" : request.getAttribute("email") == null ? "" : request.getAttribute("email") %>"> (if other than the login)<br>
Home directory <input type="text" name="homePath" size="60" value="${homePath}"><br>
<% if ("true".equals(request.getAttribute("showEB"))) { %>
<label><input type="checkbox" name="bt" value="1" ${bt}> Enhanced Browser is the default</label><br>
<% } %>
<input type="submit" value="Save">
</form>
<p><a href="app?operation=mngUsers">Users</a></p>
</body></html>
