<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Link not available</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>This link has expired or is not valid</h2>
<p>Ask the person who sent it to you for a new link.</p>
</body></html>
