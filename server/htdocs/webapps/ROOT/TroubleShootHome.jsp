<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Port test</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Port test</h2>
<p>Checks from outside whether the HTTP ports of this server can be reached.</p>
<p><a href="app?operation=troubleShootOld&st=runtest">Run the test</a></p>
</body></html>
