<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Support</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Support and upgrades</h2>
<p><% if ("true".equals(request.getAttribute("hasExpired"))) { %>Your support expired on ${expDate}.<% } else { %>Your support expires on ${expDate}.<% } %></p>
<form method="post" action="${faction}">
<input type="hidden" name="pidno" value="${pidno}">
<input type="hidden" name="sn" value="${sn}">
<input type="hidden" name="company" value="${company}">
Renew support for one year: ${cost} <input type="submit" value="Renew now">
</form>
<p><a href="app?operation=supportExpReminder&st=nomore">Do not remind me again</a> | <a href="app">Home</a></p>
</body></html>
