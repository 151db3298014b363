<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="ipLinks.jspf" %>
<p>${errorMessage}</p>
<div>${infoMessage}</div>
<p><a href="app?operation=mdh">Folders</a></p>
</body></html>
