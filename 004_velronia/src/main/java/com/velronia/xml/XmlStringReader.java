package com.velronia.xml;

import java.io.InputStream;

import com.velronia.utils.MiscUtils;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Wrapper around org.w3c.dom package.
 * 
 */
public class XmlStringReader extends XmlReaderBase {

	/**
	 * Builds a reader by parsing the given XML text.
	 * 
	 * @param xml
	 *            XML text to parse; nothing is parsed when it is null or blank.
	 * @param characterSet
	 *            character set used to turn the string into a stream for the
	 *            XML parser.
	 */
	public XmlStringReader(String xml, String characterSet) {
		super();
		// Blank input leaves document null; callers check hasDocument.
		if ((xml == null) || (xml.trim().length() == 0))
			return;

		InputStream bais = MiscUtils.toStream(xml, characterSet);
		// On a parse failure, the whole XML text is written to the log.
		if (!super.parseStream(bais)) {
			LoggingFW.log(40000,
					this,
					"Unable to read the following XML data. \r\n\r\n" + xml);
		}
	}

	public final boolean hasDocument() {
		return document == null ? false : true;
	}
}
