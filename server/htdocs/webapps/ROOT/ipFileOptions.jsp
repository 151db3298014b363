<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,org.apache.commons.lang.StringEscapeUtils" %>
<%@ include file="ipLinks.jspf" %>
<%
String fn = URLEncoder.encode((String) request.getAttribute("fn"), "UTF-8");
boolean write = "true".equals(request.getAttribute("writingAllowed"));
%>
<h2><%= StringEscapeUtils.escapeHtml((String) request.getAttribute("fileName")) %></h2>
<p>Size: ${fileSize}<br>Modified: ${fileLmd}</p>
<ul>
<li><a href="app?operation=mdh&st=dnl&fn=<%= fn %>">Download</a></li>
<li><a href="app?operation=mdh&st=sve&fn=<%= fn %>">Send by email</a></li>
<% if (write && "true".equals(request.getAttribute("showZip"))) { %><li><a href="app?operation=mdh&st=czf&fn=<%= fn %>">Zip</a></li><% } %>
<% if (write && "false".equals(request.getAttribute("showZip"))) { %><li><a href="app?operation=mdh&st=ezf&fn=<%= fn %>">Unzip</a></li><% } %>
<% if (write) { %><li><a href="app?operation=mdh&st=delf&fn=<%= fn %>">Delete</a></li><% } %>
</ul>
</body></html>
