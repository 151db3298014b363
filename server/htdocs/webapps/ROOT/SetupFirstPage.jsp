<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Welcome</h2>
<p>This wizard sets up the server: the administrator's password, e-mail address and mail server.</p>
<p><a href="app?operation=setup&st=step2">Next</a></p>
</body></html>
