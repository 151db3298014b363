<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<html><head><title>Buy</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Buy</h2>
<% String f2 = URLEncoder.encode(String.valueOf(request.getAttribute("f2")), "UTF-8"); %>
<table>
<% int lt = ((Integer) request.getAttribute("lt")).intValue(); if (lt < 2) { %>
<tr><td>Professional edition</td><td>${peCost}</td><td><a href="${pelink}&f2=<%= f2 %>">Buy</a></td></tr>
<% } if (lt < 3) { %>
<tr><td>Enterprise edition</td><td>${eeCost}</td><td><a href="${eelink}&f2=<%= f2 %>">Buy</a></td></tr>
<% } if (lt == 2) { %>
<tr><td>Upgrade to Enterprise edition</td><td>${u2eCost}</td><td><a href="${u2elink}&f2=<%= f2 %>">Buy</a></td></tr>
<% } %>
</table>
<p>Store: <a href="${purchaseUrl}">${purchaseUrl}</a></p>
</body></html>
