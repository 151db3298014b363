<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.net.URLEncoder,com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices,org.apache.commons.lang.StringEscapeUtils" %>
<%@ include file="ipLinks.jspf" %>
<% if (request.getAttribute("hidePageTitle") == null) { %><h2>Folders</h2><% } %>
<ul>
<%
List entries = (List) request.getAttribute("availableFolders");
for (int i = 0; entries != null && i < entries.size(); i++) {
	FileFolderHolder4MobileDevices e = (FileFolderHolder4MobileDevices) entries.get(i);
%>
<li><img src="<%= e.getImageSrc() %>" alt=""> <a href="app?operation=mdh&st=dff&fn=<%= URLEncoder.encode(e.getPath(), "UTF-8") %>"><%= StringEscapeUtils.escapeHtml(e.getName()) %></a></li>
<% } %>
</ul>
<% if (request.getAttribute("uploadUrl") != null) { %><p><a href="${uploadUrl}">Upload a file here</a></p><% } %>
</body></html>
