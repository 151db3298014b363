/*
 * Parses a server reply as UTF-8 XML through XmlStringReader and reads two parts of it. A response
 * element carries a numeric code attribute and a message, and the child elements of a payload
 * element become RemoteFileEntry or FolderName objects. Most missing pieces give a fallback (-3,
 * an empty string or an empty list) and a log line rather than an exception.
 */
package com.velronia.wefmanager.client;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlStringReader;

public final class ServerResponse extends XmlStringReader {
	/**
	 * Kept so the full reply text can be logged when the message cannot be found.
	 */
	private String rawResponse = null;
	public ServerResponse(String response) {
		super(response, "UTF-8");
		this.rawResponse = response;
	}
	public final String getErrorMessage() {
		// Unlike getPayloadValue, a missing payload element is passed on to getElementText without
		// a null check.
		Node el = findElement("payload", 4);
		return getElementText(el, "errorMessage");
	}
	public final int getResponseCode() {
		// -3 covers both no parsed document and a code that is not an integer, including an
		// absent, empty one. -1 is only the starting value and is overwritten on both paths, so
		// code="200" gives 200.
		if (!hasDocument()) return -3;
		Node el = findElement("response", 2);
		StringBuffer buffer = new StringBuffer();
		appendAttribute(el, "code", buffer);
		int code = -1;
		try {
			code = Integer.parseInt(buffer.toString());
		}catch (Exception ex) {
			LoggingFW.log(40000, this, "Response code is not in expected format: [" + buffer.toString() + "]");
			code = -3;
		}
		return code;
	}
	public final String getResponseMessage() {
		if (!hasDocument()) return "";
		Node el = findElement("response", 2);
		try {
			return getElementText(el, "message");
		}catch (Exception ex) {
			LoggingFW.log(40000, this, "Unable to find response message in server response. " + rawResponse);
		}
		return "";
	}
	public final String getPayloadValue(final String element) {
		Node el = findElement("payload", 4);
		if (el == null) return "";
		return getElementText(el, element);
	}
	/**
	 * Each element child of payload with non-empty text becomes one entry, and whitespace nodes
	 * and empty elements are skipped. The lmd, ip, path, size and id attributes fill the entry
	 * when present; a missing one is only logged and leaves its field at the default.
	 */
	public final List listEntries() {
		List list = new ArrayList();
		Node el = findElement("payload", 4);
		if (el == null) return list;
		NodeList nList = el.getChildNodes();
		for (int index = 0; index < nList.getLength(); index++) {
			Node curNode = nList.item(index);
			if (curNode.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = curNode.getTextContent();
			if (name == null || name.length() <= 0) continue;
			RemoteFileEntry entry = new RemoteFileEntry();
			entry.setName(name);
			StringBuffer buffer = new StringBuffer();
			if (!appendAttribute(curNode, "lmd", buffer)) {
				LoggingFW.log(40000, this, "lmd not found");
			}else {
				entry.setLastModified(buffer.toString());
			}
			buffer = new StringBuffer();
			if (!appendAttribute(curNode, "ip", buffer)) {
				LoggingFW.log(10000, this, "ip not found");
			}else {
				entry.setIp(buffer.toString());
			}
			buffer = new StringBuffer();
			if (!appendAttribute(curNode, "path", buffer)) {
				LoggingFW.log(10000, this, "path not found");
			}else {
				entry.setPath(buffer.toString());
			}
			buffer = new StringBuffer();
			if (!appendAttribute(curNode, "size", buffer)) {
				LoggingFW.log(40000, this, "size not found");
			}else {
				// A non-numeric size makes Long.parseLong throw NumberFormatException out of
				// listEntries, so no list is returned.
				entry.setSize(Long.parseLong(buffer.toString()));
			}
			buffer = new StringBuffer();
			if (!appendAttribute(curNode, "id", buffer)) {
				LoggingFW.log(10000, this, "id not found");
			}else {
				// Only the exact text "true" in id marks the entry as a folder.
				entry.setFolder(buffer.toString().equals("true"));
			}
			LoggingFW.log(10000, this, "Adding: " + entry.toString());
			list.add(entry);
		}
		return list;
	}
	/**
	 * Same walk as listEntries, but it builds one FolderName per non-empty element child, named by
	 * its text; a missing allowRead or allowWrite attribute is logged.
	 */
	public final List listPermissions() {
		List list = new ArrayList();
		Node el = findElement("payload", 4);
		if (el == null) return list;
		NodeList nList = el.getChildNodes();
		for (int index = 0; index < nList.getLength(); index++) {
			Node curNode = nList.item(index);
			if (curNode.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = curNode.getTextContent();
			if (name == null || name.length() <= 0) continue;
			FolderName folderName = new FolderName();
			folderName.setName(name);
			StringBuffer buffer = new StringBuffer();
			if (!appendAttribute(curNode, "allowRead", buffer)) {
				LoggingFW.log(40000, this, "allowRead not found");
			}else {
				buffer.toString().equals("true");
			}
			buffer = new StringBuffer();
			if (!appendAttribute(curNode, "allowWrite", buffer)) {
				LoggingFW.log(40000, this, "allowWrite not found");
			}else {
				buffer.toString().equals("true");
			}
			LoggingFW.log(10000, this, "Adding: " + folderName.toString());
			list.add(folderName);
		}
		return list;
	}
}
