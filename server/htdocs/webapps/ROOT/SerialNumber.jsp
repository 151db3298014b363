<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Serial number</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Enter serial number</h2>
<p>${errorMessage}</p>
<form method="post" action="app?operation=enterSerialNumber">
Company <input type="text" name="company" value="${param.company}"><br>
Serial number <input type="text" name="sn" size="45"><br>
<input type="submit" value="Save">
</form>
<p><a href="app?operation=about">About</a></p>
</body></html>
