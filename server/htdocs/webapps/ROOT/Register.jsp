<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Register</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Register</h2>
<p>${errorMessage}</p>
<form method="post" action="app?operation=darji">
<input type="hidden" name="st" value="1">
First name <input type="text" name="firstName" value="${param.firstName}"><br>
Last name <input type="text" name="lastName" value="${param.lastName}"><br>
Company <input type="text" name="company" value="${param.company}"><br>
Email <input type="text" name="email" value="${empty param.email ? email : param.email}"><br>
Phone <input type="text" name="phone" value="${param.phone}"><br>
<input type="submit" value="Register">
</form>
<p><a href="app?operation=enterSerialNumber">I have a serial number</a> | <a href="app?operation=about">About</a></p>
</body></html>
