<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup: mail server</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>The mail server for outgoing mail</h2>
<form method="post" action="app?operation=setup">
<input type="hidden" name="st" value="step5">
Server <input type="text" name="smtpServerHost" value="${smtpServerHost}"><br>
Port <input type="text" name="smtpServerPort" value="${empty smtpServerPort ? 25 : smtpServerPort}"><br>
User <input type="text" name="smtpUser" value="${smtpUser}"><br>
Password <input type="password" name="smtpPassword"><br>
Security <select name="security">
<option value="None">None</option>
<option value="STARTTLS" ${STARTTLSSupported == 'true' ? 'selected' : ''}>STARTTLS</option>
<option value="SSL">SSL</option>
</select><br>
<input type="submit" value="Next">
</form>
<form method="post" action="app?operation=setup">
<input type="hidden" name="st" value="stepSmtp">
<input type="hidden" name="adminEmail" value="${param.adminEmail}">
<input type="submit" value="Look up the settings again">
</form>
</body></html>
