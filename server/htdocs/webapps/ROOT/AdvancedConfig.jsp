<%@ page contentType="text/html; charset=UTF-8" import="com.velronia.wefmanager.bean.Brander" %>
<% Brander b = Brander.getInstance(); %>
<html><head><title>Advanced settings</title></head><body>
<%@ include file="/WEB-INF/Menu.jspf" %>
<%@ include file="brand.jspf" %>
<h2>Addresses and options</h2>
<form method="post" action="app?operation=saveAdditionalParams">
Public address for links <input type="text" name="publicIPForUrl" value="${publicIPForUrl}"><br>
Private address for links <input type="text" name="privateIPForUrl" value="${privateIPForUrl}"><br>
Listen on address <input type="text" name="httpIP" value="${httpIP}"><br>
Root of the users' home folders <input type="text" name="userRoot" size="60" value="${userRoot}"><br>
<label><input type="checkbox" name="useSSLForPublicLinks" ${useSSLForPublicLinks}> Public links use HTTPS</label><br>
<label><input type="checkbox" name="enablePublicLinks" ${enablePublicLinks}> Allow public links</label><br>
<label><input type="checkbox" name="allowBrowserSwitching" ${allowBrowserSwitching}> Users may switch browsers</label><br>
<label><input type="checkbox" name="enableNotes" ${enableNotes}> File notes</label><br>
<label><input type="checkbox" name="allowSubDirs4PublicFolders" ${allowSubDirs4PublicFolders}> Sub-folders in public folders</label><br>
<label><input type="checkbox" name="overwriteExistingFilesWhenUploading" ${overwriteExistingFilesWhenUploading}> Uploads overwrite existing files</label><br>
<label><input type="checkbox" name="enableDnd4Uploads" ${enableDnd4Uploads}> Drag and drop uploads</label><br>
<input type="submit" value="Save">
</form>
<h2>Embedded mail server</h2>
<form method="post" action="app?operation=aconfig">
<input type="hidden" name="st" value="saveSmtp">
Listen on address <input type="text" name="inboundSmtpBindingIP" value="${inboundSmtpBindingIP}"><br>
Port <input type="text" name="inboundSmtpPort" value="${inboundSmtpPort}">
Second port <input type="text" name="inboundSmtpPort2" value="${inboundSmtpPort2}">
SSL port <input type="text" name="inboundSmtpPortSSL" value="${inboundSmtpPortSSL}"><br>
<label><input type="radio" name="useSmartHost" value="true" ${smartHostCheck}> Send through the outgoing mail server (${obSmtpHost})</label>
<label><input type="radio" name="useSmartHost" value="false" ${directCheck}> Deliver directly</label><br>
Attachments larger than <input type="text" name="minEmailSizeForSmtp" value="${minEmailSizeForSmtp}"> become links that expire after
<input type="text" name="expDate4SmtpLink" value="${expDate4SmtpLink}"> days<br>
<label><input type="checkbox" name="openRelay" ${openRelayCheck}> Open relay</label>
<label><input type="checkbox" name="useSTARTTLS4EmbeddedSmtp" ${useSTARTTLS4EmbeddedSmtp}> STARTTLS</label>
<label><input type="checkbox" name="addHtmlLinkAsMimeAttachment" ${addHtmlLinkAsMimeAttachment}> Links as an HTML attachment</label><br>
Authentication delegate: type <input type="text" name="authDelegateEncType" value="${authDelegateEncType}">
host <input type="text" name="authDelegateHost" value="${authDelegateHost}">
port <input type="text" name="authDelegatePort" value="${authDelegatePort}"><br>
Xeams addresses <input type="text" name="xeamsIP" value="${xeamsIP}"><br>
<input type="submit" value="Save">
</form>
<h2>Active Directory</h2>
<form method="post" action="app?operation=aconfig">
<input type="hidden" name="st" value="saveAD">
Host <input type="text" name="adHost" value="${adHost}"> Domain <input type="text" name="adDomain" value="${adDomain}"><br>
Base DN <input type="text" name="adBaseDN" value="${adBaseDN}"> <a href="app?operation=aconfig&st=fbdn">Look up</a><br>
<label><input type="checkbox" name="enabledAD" ${enabledAD}> Log in users through Active Directory</label><br>
<input type="submit" value="Save">
</form>
<h2>Branding</h2>
<p>Logo images go in ${brandingFolder}. <a href="app?operation=sBrand">About branding</a></p>
<form method="post" action="app?operation=sBrand">
<input type="hidden" name="st" value="save">
<label><input type="radio" name="bType" value="textual" <%= b.getImageLogo().length() == 0 ? "checked" : "" %>> Text</label>:
line 1 <input type="text" name="line1" value="<%= b.getLine1() %>"> line 2 <input type="text" name="line2" value="<%= b.getLine2() %>"><br>
<label><input type="radio" name="bType" value="image" <%= b.getImageLogo().length() > 0 ? "checked" : "" %>> Image</label>:
file <input type="text" name="logoImage" value="<%= b.getImageLogo() %>"> link <input type="text" name="imageAnchor" value="<%= b.getAnchor() == null ? "" : b.getAnchor() %>"><br>
Title of the file browser <input type="text" name="expTitle" value="<%= b.getExplorerTitle() == null ? "" : b.getExplorerTitle() %>"><br>
Template URL <input type="text" name="templateUrl" size="60" value="<%= b.getCustomTemplateUrl() %>" ${templateUrlState}>
<label><input type="checkbox" name="autoUpdateTemplate" ${autoUpdateTemplate}> Update the template automatically</label><br>
<input type="submit" value="Save">
</form>
<p><a href="app?operation=aconfig&st=showPlex">Plex users</a> | <a href="app?operation=importCert">SSL certificate</a> | <a href="app?operation=config">Configuration</a> | <a href="app">Home</a></p>
</body></html>
