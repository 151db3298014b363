/*
 * Parses the scan reply through XmlReader and collects the root's child elements as Integers once,
 * in the constructor.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Reads the reply of the port scan: one element per port under the root, e.g.
 * &lt;ports&gt;&lt;port&gt;6060&lt;/port&gt;&lt;port&gt;-443&lt;/port&gt;&lt;/ports&gt;.
 * A negative value is a port that could not be reached.
 */
public class XmlValueReader extends XmlReader {

	private final List values = new ArrayList();

	public XmlValueReader(String xml) throws InvalidInputException {
		super(xml);
		if (!hasDocument()) {
			throw new InvalidInputException("The port scan reply is not XML: " + xml);
		}
		// Whitespace, comments and other non-element children are skipped; a root with no elements
		// gives an empty list.
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				try {
					// The whole trimmed text of each element must be an int, and one bad value
					// fails the entire reply.
					values.add(Integer.valueOf(n.getTextContent().trim()));
				} catch (NumberFormatException e) {
					throw new InvalidInputException("Not a port number: " + n.getTextContent());
				}
			}
		}
	}

	/**
	 * @return the values as Integers, in the order of the reply
	 */
	public List getValues() {
		// Returns the internal list itself, so a caller that changes it changes what later callers
		// see.
		return values;
	}
}
