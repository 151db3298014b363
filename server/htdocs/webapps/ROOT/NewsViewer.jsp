<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<html><head><title>News</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>News</h2>
<% List news = (List) request.getAttribute("news"); for (int i = 0; news != null && i < news.size(); i++) { %>
<div><%= news.get(i) %></div><hr>
<% } %>
<p><a href="app?operation=news&st=proceed&markRead=true">Mark as read and continue</a> | <a href="app?operation=news&st=proceed">Continue</a></p>
</body></html>
