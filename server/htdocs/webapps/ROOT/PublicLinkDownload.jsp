<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.wefmanager.bean.PublicDownloadBean" %>
<html><head><title>Download files</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Files shared with you</h2>
<table border="1">
<tr><th>Name</th><th>Size</th><th>Date</th></tr>
<%
List files = (List) request.getAttribute("files");
for (int i = 0; files != null && i < files.size(); i++) {
	PublicDownloadBean f = (PublicDownloadBean) files.get(i);
%>
<tr><td><%= f.getAnchorTag() %></td><td><%= f.getFileSize() %></td><td><%= f.getFileDate() %></td></tr>
<% } %>
</table>
<% if (request.getAttribute("folderFound") != null) { %>
<p>A folder is downloaded as one zip file.</p>
<% }
PublicDownloadBean zip = (PublicDownloadBean) request.getAttribute("autoZippedFile");
if (zip != null) { %>
<p>All files in one zip: <%= zip.getAnchorTag() %> (<%= zip.getFileSize() %>)</p>
<% } %>
</body></html>
