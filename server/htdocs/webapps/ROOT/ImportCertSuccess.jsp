<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>SSL certificate</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Certificate imported</h2>
<p>Restart the server: the HTTPS port then uses the new certificate.</p>
<p><a href="app?operation=config">Configuration</a></p>
</body></html>
