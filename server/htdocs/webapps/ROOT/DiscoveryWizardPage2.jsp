<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Discovery</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Discovery: your address</h2>
<p>Seen from the Internet, this server is at ${publicIP} (type ${ipType}): <a href="${publicUrl}">${publicUrl}</a></p>
<p><a href="app?operation=discovery&st=signup">Choose a name</a></p>
</body></html>
