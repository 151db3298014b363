<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Renew support</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>A new version is available</h2>
<p>Your support has ended; renew it to get the new version.</p>
<form method="post" action="${faction}">
<input type="hidden" name="pidno" value="${pidno}">
<input type="hidden" name="sn" value="${sn}">
<input type="hidden" name="company" value="${company}">
Cost: ${cost} <input type="submit" value="Renew support">
</form>
</body></html>
