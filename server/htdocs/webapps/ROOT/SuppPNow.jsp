<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Support</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Renew support</h2>
<p>Support <% if ("true".equals(request.getAttribute("hasExpired"))) { %>expired<% } else { %>expires<% } %> on ${expDate}. Serial number ${sn}, ${company}.</p>
<form method="post" action="${faction}">
<input type="hidden" name="pidno" value="${pidno}">
<input type="hidden" name="sn" value="${sn}">
<input type="hidden" name="company" value="${company}">
Cost: ${cost} <input type="submit" value="Pay now">
</form>
</body></html>
