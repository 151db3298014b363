<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Desktop client</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Desktop client</h2>
<p><a href="app?operation=loadEb">Start the desktop client</a> (Java Web Start). It opens your folders without asking for your password again.</p>
<p><a href="app?operation=explore">Back</a></p>
</body></html>
