/*
 * Builds a flat XML message in memory. The constructor creates the root, each addElement appends
 * one child text element under it, and toXml serializes the whole tree with a default transformer.
 * addValue and toXmlString are aliases of the other two.
 */
package com.velronia.commons.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a small XML message: a root element holding named text elements.
 */
public class XmlWriter {
	private final Document document;
	private final Element root;

	public XmlWriter(String rootName) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML document builder", e);
		}
		root = document.createElement(rootName);
		document.appendChild(root);
	}

	public void addElement(String name, String value) {
		Element e = document.createElement(name);
		// A null value becomes an element with empty text, never a missing one.
		e.appendChild(document.createTextNode(value == null ? "" : value));
		// Elements keep the order of the calls, and a repeated name adds another element rather
		// than replacing the first.
		root.appendChild(e);
	}

	public void addValue(String name, String value) {
		addElement(name, value);
	}

	public String toXml() throws IOException {
		StringWriter out = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			// Transformer errors surface as IOException, the only checked exception callers
			// handle.
			throw new IOException("Unable to write XML: " + e.getMessage(), e);
		}
		return out.toString();
	}

	public String toXmlString() throws IOException {
		return toXml();
	}
}
