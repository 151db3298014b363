<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>About</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>About</h2>
<table>
<tr><td>Registered to</td><td>${company}</td></tr>
<tr><td>Serial number</td><td>${serialNumber}</td></tr>
<tr><td>Edition</td><td>${edition}${trialDaysLeft}</td></tr>
<tr><td>Support</td><td>${sceo}</td></tr>
</table>
<p>
<% if ("true".equals(request.getAttribute("showPurchase"))) { %><a href="app?operation=buy">Buy now</a> | <% } %>
<% if ("true".equals(request.getAttribute("showUpgrade"))) { %><a href="app?operation=buy">Upgrade</a> | <% } %>
<% if ("true".equals(request.getAttribute("afscr"))) { %><a href="app?operation=supportExpReminder">Renew support</a> | <% } %>
<a href="app?operation=darji">Register</a> |
<a href="app?operation=enterSerialNumber">Enter serial number</a> |
<a href="app?operation=checkForNewVersion">Check for updates</a> |
<a href="app">Home</a>
</p>
</body></html>
