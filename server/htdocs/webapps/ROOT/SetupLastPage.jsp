<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup complete</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Setup complete</h2>
<p>The server is reached at:<br>${connUrl}</p>
<p><a href="app">Log in</a></p>
</body></html>
