/*
 * Adds a URL fetch and an XML-to-DOM parse to the inherited CommonUtils members. Both parse
 * failures and null input are reported as VelroniaException.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The name that some files use for {@link CommonUtils}, with its text fetch and XML parse.
 */
public class StringUtil extends CommonUtils {

	public static String fetchUrl(String url, int timeoutMillis) {
		// Delegates to the inherited readUrlWithTimeout.
		return readUrlWithTimeout(url, timeoutMillis);
	}

	/**
	 * Parses an XML text into a DOM document.
	 */
	public static Document parseXml(String xml) {
		if (xml == null) {
			throw new VelroniaException("No XML to parse");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// This feature makes any document that has a DOCTYPE fail to parse. A parser that does
			// not know the feature fails here with ParserConfigurationException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(toInputStream(xml));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new VelroniaException("Unable to parse XML: " + e.getMessage(), e);
		}
	}
}
