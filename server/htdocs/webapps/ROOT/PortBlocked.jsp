<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>No connection</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>No connection</h2>
<p>The server could not reach the discovery server. The connection to the Internet may be down, or blocked by a firewall or a proxy.</p>
<p><a href="app?operation=config&st=main&showProxy=1">HTTP proxy settings</a> | <a href="app?operation=config">Configuration</a></p>
</body></html>
