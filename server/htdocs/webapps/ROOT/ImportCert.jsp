<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>SSL certificate</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Import an SSL certificate</h2>
<p>The certificate with its private key, as a PKCS#12 file (.pfx or .p12). The HTTPS port serves it after a restart.</p>
<form method="post" enctype="multipart/form-data" action="app?operation=importCert&st=save">
Password of the file <input type="password" name="certPass"><br>
File <input type="file" name="dnload"><br>
<input type="submit" value="Import">
</form>
<p><a href="app?operation=config&st=main">Ports</a> | <a href="app?operation=config">Configuration</a></p>
</body></html>
