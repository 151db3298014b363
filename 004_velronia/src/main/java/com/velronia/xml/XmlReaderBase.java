/*
 * Base for XML readers. parseStream parses a stream into the shared document field, with external
 * entities and DTD loading turned off. Subclasses then use findElement, findDescendant and
 * getElementText to pull values out by element name with a depth limit. It is also a JAXP
 * transform ErrorListener that only logs what it receives.
 */
package com.velronia.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.velronia.commons.util.logging.LoggingFW;

public class XmlReaderBase implements ErrorListener {

	/**
	 * Null until parseStream succeeds, and left unchanged when a parse fails.
	 */
	protected Document document = null;

	protected XmlReaderBase() {
	}

	/**
	 * @return TRUE if an attribute with a given name exists, FALSE otherwise
	 */
	public static boolean appendAttribute(Node node, String attribName,
			StringBuffer sb) {
		// A non-null node that is not an Element makes this cast throw ClassCastException. On
		// success the attribute value is appended to sb.
		if (node == null)
			return false;
		Element tmpElem = (Element) node;
		if (tmpElem.hasAttribute(attribName)) {
			sb.append(tmpElem.getAttribute(attribName));
			return true;
		}
		return false;
	}

	/**
	 * Searches up to 10 levels below node and returns the first text or CDATA child of the first
	 * match. A missing element or one with no text gives "". For mixed content "a<b/>c" only "a"
	 * is returned.
	 */
	protected final String getElementText(Node node, String elementName) {
		Node targetNode = findDescendant(node, elementName, 10);
		if (targetNode == null)
			return "";
		NodeList nl = targetNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tmpNode = nl.item(i);
			if ((tmpNode.getNodeType() == Node.TEXT_NODE)
					|| (tmpNode.getNodeType() == Node.CDATA_SECTION_NODE))
				return tmpNode.getNodeValue();
		}
		return "";
	}

	/**
	 * Depth-first, in document order: each child element is tested and then searched before its
	 * next sibling, and the start node itself is never tested. Depth 1 checks only direct
	 * children. Zero or a negative depth returns null.
	 */
	protected final Node findDescendant(Node node, String targetElementName, int depth) {
		if (node == null)
			return null;
		if (depth <= 0)
			return null;

		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node tmpNode = nl.item(i);
			// Text, comment and other non-element children are skipped and never descended into.
			if (tmpNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// The match is on the full node name, so a prefixed "ns:item" does not match "item".
			if (tmpNode.getNodeName().equals(targetElementName))
				return tmpNode;
			Node foundNode = findDescendant(tmpNode, targetElementName,
					depth - 1);
			if (foundNode != null)
				return foundNode;
		}
		return null;
	}

	/**
	 * parseStream must have succeeded first; while document is null this call throws
	 * NullPointerException.
	 */
	protected final Node findElement(String elementName, int depth) {
		return findDescendant(document.getDocumentElement(), elementName, depth);
	}

	protected final boolean parseStream(InputStream bais) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or load external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A successful parse replaces any previously parsed document.
			document = builder.parse(bais);
			return true;
		} catch (ParserConfigurationException pce) {
			LoggingFW.log(40000, this, "Error reading XML input. "
					+ pce.getMessage());
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "Error reading XML input. "
					+ ioe.getMessage());
		} catch (SAXException saxe) {
			LoggingFW.log(40000, this, "Error reading XML input. "
					+ saxe.getMessage());
		}
		return false;
	}

	/**
	 * The three ErrorListener callbacks log and never rethrow, so none of them stops a transform
	 * itself.
	 */
	public void warning(TransformerException arg0) {
		LoggingFW.log(40000, this, "WARNING - " + arg0.getMessageAndLocation());
	}

	public void fatalError(TransformerException arg0) {
		LoggingFW.log(40000, this, "FATAL ERROR - "
				+ arg0.getMessageAndLocation());
	}

	public void error(TransformerException arg0) {
		LoggingFW.log(40000, this, "ERROR - " + arg0.getMessageAndLocation());
	}
}
