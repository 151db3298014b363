/*
 * Wraps a reply string in an XmlReader so callers read element values by name; isParsed reports
 * whether a document is held.
 */
package com.velronia.commons.util.parser;

import com.velronia.commons.util.xml.XmlReader;

/**
 * Reads the XML replies of the remote services: getValue(name) gives the text of the element
 * with that name ("" if absent), e.g. &lt;response&gt;&lt;statusCode&gt;000&lt;/statusCode&gt;&lt;/response&gt;.
 */
public class ResponseParser extends XmlReader {

	public ResponseParser(String response) {
		super(response);
	}

	public boolean isParsed() {
		return hasDocument();
	}
}
