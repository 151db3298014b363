<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Trigger</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Trigger</h2>
<ul>${errorMsg}</ul>
<form method="post" action="app">
<input type="hidden" name="operation" value="triggers">
<input type="hidden" name="st" value="saveT">
<input type="hidden" name="i" value="${empty param.i ? -1 : param.i}">
Friendly name <input type="text" name="friendlyName" value="${friendlyName}"><br>
Executable path <input type="text" name="executablePath" size="60" value="${executablePath}"><br>
Parameters (comma separated; $FILE_NAME $CLIENT_IP $CUR_DATE $CUR_TIME $CUR_DATETIME $USER_ID)
<input type="text" name="executableParameters" size="60" value="${executableParameters}"><br>
Run on
<label><input type="checkbox" name="chkUpload" value="1" ${chkUpload == 'true' ? 'checked' : ''}> Upload</label>
<label><input type="checkbox" name="chkDownload" value="1" ${chkDownload == 'true' ? 'checked' : ''}> Download</label>
<label><input type="checkbox" name="chkZipped" value="1" ${chkZipped == 'true' ? 'checked' : ''}> Zip</label>
<label><input type="checkbox" name="chkExtracted" value="1" ${chkExtracted == 'true' ? 'checked' : ''}> Unzip</label><br>
Folder path <input type="text" name="path" size="60" value="${empty path ? '$ANY_PATH$' : path}"><br>
File name <input type="text" name="fileName" value="${empty fileName ? '$ANY_FILE_NAME$' : fileName}"><br>
User login <input type="text" name="userId" value="${empty userId ? '$ANY_USER$' : userId}"><br>
Expires after (days, -1 never) <input type="text" name="expirationDate" value="${empty expirationDate ? -1 : expirationDate}"><br>
<input type="submit" value="Save">
</form>
<p><a href="app?operation=triggers">Triggers</a></p>
</body></html>
