<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%! static String h(Object o) { return o == null ? "" : StringEscapeUtils.escapeHtml(o.toString()); } %>
<%@ include file="ipLinks.jspf" %>
<h2>Send <%= h(request.getAttribute("jfn")) %></h2>
<p>${errorMessage}</p>
<p><%= "true".equals(request.getAttribute("attachedInline")) ? "The file is attached to the email." : "The email holds a link to download the file." %></p>
<form method="post" action="app?operation=mdh">
<input type="hidden" name="st" value="sfve">
<input type="hidden" name="fn" value="<%= h(request.getAttribute("fn")) %>">
To <input type="text" name="recipient" value="<%= h(request.getAttribute("recipient")) %>"><br>
Subject <input type="text" name="subject" value="<%= h(request.getAttribute("subject")) %>"><br>
<textarea name="message" rows="4" cols="30"><%= h(request.getAttribute("message")) %></textarea><br>
<input type="submit" value="Send">
</form>
</body></html>
