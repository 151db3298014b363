<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Discovery</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Discovery</h2>
<p>Discovery gives this server a name on the Internet that follows its address, even when the address changes.</p>
<p><a href="app?operation=discovery&st=step2">Next</a></p>
</body></html>
