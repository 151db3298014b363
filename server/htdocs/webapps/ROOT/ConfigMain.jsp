<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Configuration</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Ports</h2>
<form method="post" action="app?operation=config">
<input type="hidden" name="st" value="saveBasic">
HTTP port <input type="text" name="httpPort" value="${httpPort}"><br>
Secondary HTTP port <input type="text" name="httpPort2" value="${httpPort2}"><br>
HTTPS port <input type="text" name="httpPortSSL" value="${httpPortSSL}"><br>
<label><input type="checkbox" name="forceHTTPS" ${forceHTTPS}> Always use HTTPS</label><br>
<input type="submit" value="Save">
</form>
<h2>Mail server</h2>
<form method="post" action="app?operation=config">
<input type="hidden" name="st" value="saveSmtp">
Administrator's email <input type="text" name="adminEmail" value="${adminEmail}"><br>
Server <input type="text" name="smtpServer" value="${smtpServer}"><br>
Port <input type="text" name="smtpPort" value="${smtpPort}"><br>
User <input type="text" name="smtpUser" value="${smtpUser}"><br>
Password <input type="password" name="smtpPassword" value="${smtpPassword}"><br>
Security <select name="smtpSecurity">
<option value="None">None</option>
<option value="STARTTLS" ${smtpSecurity == 'STARTTLS' ? 'selected' : ''}>STARTTLS</option>
<option value="SSL" ${smtpSecurity == 'SSL' ? 'selected' : ''}>SSL</option>
</select><br>
<input type="submit" value="Save"> <a href="app?operation=config&st=testsmtp">Send a test email</a>
</form>
<h2>Security</h2>
<form method="post" action="app?operation=config">
<input type="hidden" name="st" value="saveSecurity">
New administrator password <input type="password" name="adminPassword"> (leave blank to keep it)<br>
<label><input type="checkbox" name="restrictAdminToLocalhost" value="true" ${restrictAdminToLocalhost}> The administrator logs in from this machine only</label><br>
<label><input type="checkbox" name="alertInvalidPassword" value="true" ${alertInvalidPassword}> Alert on wrong passwords</label><br>
<label><input type="checkbox" name="blockIP" value="true" ${blockIP}> Block an address after repeated wrong passwords</label><br>
<label><input type="checkbox" name="alertManualPath" value="true" ${alertManualPath}> Alert on paths typed by hand</label><br>
<label><input type="checkbox" name="alertWriteToReadOnly" value="true" ${alertWriteToReadOnly}> Alert on writes to read-only folders</label><br>
<label><input type="checkbox" name="alertReadFromWriteOnly" value="true" ${alertReadFromWriteOnly}> Alert on reads from write-only folders</label><br>
<input type="submit" value="Save">
</form>
<h2>HTTP proxy</h2>
<% if ("true".equals(request.getAttribute("showProxyTab"))) { %>
<form method="post" action="app?operation=config">
<input type="hidden" name="st" value="saveHttpProxy">
Host <input type="text" name="httpProxyHost" value="${httpProxyHost}"><br>
Port <input type="text" name="httpProxyPort" value="${httpProxyPort}"><br>
User <input type="text" name="httpProxyUser" value="${httpProxyUser}"><br>
Password <input type="password" name="httpProxyPassword" value="${httpProxyPassword}"><br>
<input type="submit" value="Save">
</form>
<% } else { %>
<a href="app?operation=config&st=main&showProxy=1">Use an HTTP proxy</a>
<% } %>
<p><a href="app?operation=config">Configuration</a> | <a href="app">Home</a></p>
</body></html>
