<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Global notifications</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Global notifications</h2>
<p>These recipients are mailed on every upload, download, zip and unzip. $EVENT in the subject stands for the event.</p>
<form method="post" action="app">
<input type="hidden" name="operation" value="globalNotifications">
<input type="hidden" name="st" value="save">
Recipients <input type="text" name="recipients" size="60" value="${recipients}"><br>
Subject <input type="text" name="subject" size="60" value="${subject}"><br>
<input type="submit" value="Save">
</form>
<p><a href="app?operation=mngFolders">Folders</a></p>
</body></html>
