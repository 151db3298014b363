<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Upload files</title>
<script type="text/javascript" src="ajaxfu/ajaxfu.nocache.js"></script>
</head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<h2>Upload files</h2>
<div id="uploadPanel"></div>
</body></html>
