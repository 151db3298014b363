<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, java.util.TreeMap" %>
<html><head><title>Environment</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Java properties</h2>
<table>
<% for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) { %>
<tr><td><%= e.getKey() %></td><td><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %></td></tr>
<% } %>
</table>
<p><a href="app?operation=config">Configuration</a></p>
</body></html>
