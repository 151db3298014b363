<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup: e-mail</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>The administrator's e-mail address</h2>
<p>${errorMessage}</p>
<form method="post" action="app?operation=setup">
<input type="hidden" name="st" value="step4">
E-mail <input type="text" name="adminEmail"><br>
<input type="submit" value="Next">
</form>
</body></html>
