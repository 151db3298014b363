<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Setup: firewall</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Firewall and router</h2>
<form method="post" action="app?operation=setup">
<input type="hidden" name="st" value="saveUpnp">
<input type="checkbox" name="configFW"> Open the ports on the router (UPnP)<br>
<% if ("1".equals(request.getAttribute("configLocalFW"))) { %>
<input type="checkbox" name="configFWLocal"> Open the ports in this machine's firewall
<input type="hidden" name="configLocal" value="1"><br>
<% } %>
<input type="submit" value="Finish">
</form>
</body></html>
