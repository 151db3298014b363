<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<%@ include file="ipLinks.jspf" %>
<h2>Upload a file</h2>
<form method="post" enctype="multipart/form-data" action="app?operation=mdh&st=updFile&fn=<%= URLEncoder.encode(request.getParameter("fn"), "UTF-8") %>">
<input type="file" name="dnload"><br>
<input type="submit" value="Upload">
</form>
</body></html>
