<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Server branding</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<p>${breadcrumbs}</p>
<h2>Server branding</h2>
<p>The pages show two lines of text or a logo at the top. To show a logo, copy the image into
<b>${brandingFolder}</b>, then give its file name in the branding settings.</p>
<p><a href="app?operation=aconfig">Branding settings</a></p>
</body></html>
