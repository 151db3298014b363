<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup: administrator</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>The administrator's password</h2>
<p>${errorMessage}</p>
<form method="post" action="app?operation=setup">
<input type="hidden" name="st" value="step3">
Password <input type="password" name="password1"><br>
Again <input type="password" name="password2"><br>
<input type="checkbox" name="restrictToLocalhost" value="localhost"> The administrator may log in from this machine only<br>
<input type="submit" value="Next">
</form>
</body></html>
