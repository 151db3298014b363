<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Information</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<div>${pageContents}</div>
<p><a href="javascript:history.back()">Back</a> | <a href="app">Home</a></p>
</body></html>
