<%@ page contentType="text/html; charset=UTF-8" %>
<%!
static String port(Object port, Object rc) {
	String[] text = {"not tested", "reachable from outside", "<b>not reachable</b> from outside", "could not be checked"};
	int i = Integer.parseInt(String.valueOf(rc));
	return Integer.parseInt(String.valueOf(port)) > 0 ? "<li>Port " + port + ": " + text[i] + "</li>" : "";
}
%>
<%
String smtpRC = String.valueOf(request.getAttribute("smtpRC"));
String mail = "0".equals(smtpRC) ? "not tested"
		: "100".equals(smtpRC) ? "sent to the administrator and to " + request.getAttribute("adminEmail")
		: "3".equals(smtpRC) ? "sent to the administrator, but <b>not</b> to " + request.getAttribute("adminEmail") + ": " + request.getAttribute("smtpError")
		: "<b>failed</b> for " + request.getAttribute("adminEmail") + ": " + request.getAttribute("smtpError");
%>
<html><head><title>Troubleshooting</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Troubleshooting</h2>
<ul>
<li>Connection to the Internet: ${connToInternet == 'true' ? 'yes' : '<b>no</b>'}</li>
<li>Latest version: ${usingLatestVersion == 'true' ? 'yes' : 'no, a newer version is available'}</li>
<%= port(request.getAttribute("httpPort"), request.getAttribute("httpPortResults")) %>
<%= port(request.getAttribute("httpPort2"), request.getAttribute("httpPort2Results")) %>
<%= port(request.getAttribute("httpPortSSL"), request.getAttribute("httpPortSSLResults")) %>
<li>Test email: <%= mail %></li>
<% if ("true".equals(request.getAttribute("showLocalFW"))) { %>
<li>Firewall of this machine: ${localFWStatus}<br>${lfwDescrip} <a href="app?operation=troubleshoot&st=cf">Open the ports</a></li>
<% } %>
</ul>
<p><a href="app?operation=troubleshoot">Run again</a> | <a href="app?operation=troubleshoot&skip=1">Skip the slow tests</a> | <a href="app?operation=config">Configuration</a></p>
</body></html>
