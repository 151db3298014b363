<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Log in</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Log in</h2>
<p>${errorMessage}</p>
<form method="post" action="app?operation=login">
<input type="hidden" name="ret" value="<%= StringEscapeUtils.escapeHtml((String) request.getAttribute("ret")) %>">
Login ID <input type="text" name="user"><br>
Password <input type="password" name="pwd" autocomplete="<%= System.getProperty("set.login.autocomplete", "") %>"><br>
<input type="submit" value="Log in">
</form>
<p><a href="app?operation=restorePassword">Lost password</a></p>
</body></html>
