<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Discovery</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Discovery</h2>
<p>This server is registered as <b>${discoveryUrl}</b>.</p>
<p><a href="app?operation=discovery&st=disable">Remove the name</a> | <a href="app?operation=config">Configuration</a></p>
</body></html>
