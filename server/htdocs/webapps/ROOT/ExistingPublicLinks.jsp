<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.velronia.wefmanager.bean.ExistingPublicLinkBean,org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Public links</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Public links</h2>
<table border="1">
<tr><th>Type</th><th>Created by</th><th>Created on</th><th>Expires</th><th>Notify</th><th>Links</th><th></th></tr>
<%
String lun = (String) request.getAttribute("lun");
List links = (List) request.getAttribute("existingLinks");
for (int i = 0; links != null && i < links.size(); i++) {
	ExistingPublicLinkBean b = (ExistingPublicLinkBean) links.get(i);
	if (lun != null && ! lun.equalsIgnoreCase(b.getCreator())) {
		continue;	// A user sees only the links he created
	}
%>
<tr><td><%= b.getLinkType() %></td><td><%= StringEscapeUtils.escapeHtml(b.getCreator()) %></td><td><%= b.getCreationDateWithTime() %></td>
<td><%= b.getExpirationDateWithTime() %></td><td><%= b.isNotify() ? "Yes" : "No" %></td>
<td><%= b.getInternetAnchor() %> <%= b.getLocalAnchor() %></td><td><%= b.getRemoveAnchor() %></td></tr>
<% } %>
</table>
</body></html>
