<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Register</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Manual registration</h2>
<% if ("true".equals(request.getAttribute("dispError"))) { %><p>The serial number is not valid for this company.</p><% } %>
<p>The registration could not be completed automatically. Enter the company and serial number you received.</p>
<form method="post" action="app?operation=darji">
<input type="hidden" name="st" value="2">
Company <input type="text" name="company" value="${param.company}"><br>
Serial number <input type="text" name="sn" size="45"><br>
<input type="submit" value="Save">
</form>
</body></html>
