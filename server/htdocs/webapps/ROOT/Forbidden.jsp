<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Forbidden</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Forbidden</h2>
<p>You may not use this page.</p>
<p><a href="app">Home</a></p>
</body></html>
