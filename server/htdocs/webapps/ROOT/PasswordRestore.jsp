<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Lost password</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Lost password</h2>
<p>${errorMessage}</p>
<form method="post" action="app">
<input type="hidden" name="operation" value="restorePassword">
<input type="hidden" name="st" value="restore">
Email address or login <input type="text" name="email">
<input type="submit" value="Send my password">
</form>
</body></html>
