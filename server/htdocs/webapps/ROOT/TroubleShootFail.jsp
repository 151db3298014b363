<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Port test</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Port test failed</h2>
<p>Port ${failedPort} cannot be reached from outside. Open it in the firewall and forward it on the router to this machine.</p>
<p><a href="app?operation=troubleShootOld&st=runtest">Test again</a> | <a href="app?operation=config">Configuration</a></p>
</body></html>
