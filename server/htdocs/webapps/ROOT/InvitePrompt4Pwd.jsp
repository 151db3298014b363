<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Create your account</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Create your account</h2>
<p>${errorMsg}</p>
<form method="post" action="app">
<input type="hidden" name="operation" value="inviteCreator">
<input type="hidden" name="st" value="ca">
Your name <input type="text" name="uName"><br>
Password <input type="password" name="pwd1"><br>
Password again <input type="password" name="pwd2"><br>
<input type="submit" value="Create account">
</form>
</body></html>
