<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Discovery</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Discovery: choose a name</h2>
<form method="post" action="app?operation=discovery">
<input type="hidden" name="st" value="checkAvailability">
Name <input type="text" name="oneword" value="${suggestedHostName}"> <input type="submit" value="Register">
</form>
</body></html>
