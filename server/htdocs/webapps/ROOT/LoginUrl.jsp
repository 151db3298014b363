<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Login URL</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Login URLs for <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml((String) request.getAttribute("userFullName")) %></h2>
<p>Whoever opens one of these links is logged in as this user until the link expires.</p>
<table border="1">
<tr><td>Never expires</td><td>${neverExpires}</td></tr>
<tr><td>1 day</td><td>${expiresIn1Day}</td></tr>
<tr><td>2 days</td><td>${expiresIn2Days}</td></tr>
<tr><td>3 days</td><td>${expiresIn3Days}</td></tr>
<tr><td>1 week</td><td>${expiresIn1Week}</td></tr>
<tr><td>2 weeks</td><td>${expiresIn2Weeks}</td></tr>
<tr><td>3 weeks</td><td>${expiresIn3Weeks}</td></tr>
<tr><td>1 month</td><td>${expiresIn1Month}</td></tr>
<tr><td>3 months</td><td>${expiresIn3Months}</td></tr>
<tr><td>6 months</td><td>${expiresIn6Months}</td></tr>
</table>
<p><a href="app?operation=mngUsers">Users</a></p>
</body></html>
