/*
 * Adds lookups by element name on top of XmlStringReader's parsed document, returning an empty
 * string rather than null when an element or the document is missing. The overloads with a default
 * treat empty text the same as a missing element. readConfig lets a caller swap in a document that
 * is already built.
 */
package com.velronia.commons.util.xml;

import com.velronia.xml.XmlStringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads values out of an XML document: by element name from the root or below a given node.
 */
public class XmlReader extends XmlStringReader {

	public XmlReader() {
		// No text to parse; the document comes later through readConfig or a subclass.
		super(null, "UTF-8");
	}

	public XmlReader(String xml) {
		super(xml, "UTF-8");
	}

	/**
	 * Takes the document to read from; false if there is none.
	 */
	public boolean readConfig(Document doc) {
		document = doc;
		return doc != null;
	}

	public String getValue(String tag) {
		return getEmbeddedNodeValue(tag);
	}

	/**
	 * The text of the first element with the tag in the document; "" if there is none.
	 */
	public String getEmbeddedNodeValue(String tag) {
		return document == null ? "" : getElementText(document, tag);
	}

	public String getEmbeddedNodeValue(String tag, String defaultValue) {
		String value = getEmbeddedNodeValue(tag);
		// An element that is present but has empty text also yields the default; for example, an
		// empty port element gives defaultValue.
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * The text of the first element with the tag below the parent; "" if there is none.
	 */
	public String getEmbeddedNodeValue(Node parent, String tag) {
		return getElementText(parent, tag);
	}

	public String getEmbeddedNodeValue(Node parent, String tag, String defaultValue) {
		String value = getElementText(parent, tag);
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * The text content of the node.
	 */
	public String getEmbeddedNodeValue(Node node) {
		// A null node and a node with null text both give an empty string, so callers can chain
		// calls without checks.
		String text = node == null ? null : node.getTextContent();
		return text == null ? "" : text;
	}

	/**
	 * The first element with the tag at most depth levels below the root element, or null.
	 */
	public Node goDeepAndGetElementNode(String tag, int depth) {
		return document == null ? null : findElement(tag, depth);
	}

	public Node goDeepAndGetElementNode(Node from, String tag, int depth) {
		return findDescendant(from, tag, depth);
	}
}
