<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Test</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Test</h2>
<p>The sample was written to the server's console, encoded and decoded.</p>
<form method="post" action="app?operation=test">
Sample <input type="text" name="sample"> <input type="submit" value="Send">
</form>
</body></html>
