<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>${errorTitle}</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>${errorTitle}</h2>
<div>${errorMsg}</div>
<p><a href="app">Home</a></p>
</body></html>
