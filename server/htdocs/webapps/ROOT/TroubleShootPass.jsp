<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Port test</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Port test passed</h2>
<p>Port ${openPorts} can be reached from outside.</p>
<p><a href="app?operation=config">Configuration</a></p>
</body></html>
