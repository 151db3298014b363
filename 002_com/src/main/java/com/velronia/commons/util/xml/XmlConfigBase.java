/*
 * Adds the writing side of an XML settings file to XmlReader: loading the file into the inherited
 * document, building a fresh document, laying it out and saving it. saveDocumentWithBackup writes
 * to path + ".tmp" and then rotates the files, so a failed write leaves the old file alone.
 * restoreLastBackup puts the backup back when the file is gone. Subclasses must set document
 * before extraPadding, since its text nodes are created in that document.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML file that is read into {@link #document}, built anew and saved with a backup of the last
 * version (path + ".bak"). The save encoding is the system property velronia.xml.encoding (UTF-8).
 */
public class XmlConfigBase extends XmlReader {

	protected Document createNewDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// The checked configuration error becomes an unchecked VelroniaException, so callers
			// need no catch.
			throw new VelroniaException("No XML document builder: " + e.getMessage(), e);
		}
	}

	protected boolean readConfigFile(String path) {
		return readConfigFile(new File(path));
	}

	protected boolean readConfigFile(File file) {
		// The stream is closed on every path; a missing or unreadable file is logged and gives
		// false rather than an exception.
		try (InputStream in = new FileInputStream(file)) {
			return parseStream(in);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * A line break followed by the given number of tabs, to lay out the saved file.
	 */
	protected Node extraPadding(int tabs) {
		// For example, 2 gives CR LF followed by two tabs; 0 or a negative count gives the line
		// break alone.
		StringBuilder sb = new StringBuilder("\r\n");
		for (int i = 0; i < tabs; i++) {
			sb.append('\t');
		}
		return document.createTextNode(sb.toString());
	}

	protected long getEmbeddedNodeValueLong(String tag, long defaultValue) {
		try {
			// A missing tag yields an empty string, which, like any other non-number, falls back
			// to the default; trim lets " 42 " read as 42.
			return Long.parseLong(getEmbeddedNodeValue(tag).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Writes the document to the file; the file's previous version becomes path + ".bak".
	 */
	protected void saveDocumentWithBackup(String path) {
		File target = new File(path);
		File temp = new File(path + ".tmp");
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, System.getProperty("velronia.xml.encoding", "UTF-8"));
			// Writes to the temporary file first, so a transform failure never truncates the real
			// file.
			t.transform(new DOMSource(document), new StreamResult(temp));
			if (target.exists()) {
				// The previous version replaces any older backup; only one generation is kept.
				Files.move(target.toPath(), new File(path + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// If the process stops between the two moves, only the .bak remains, which is the case
			// restoreLastBackup handles.
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (TransformerException | IOException e) {
			// Failures are logged, not thrown.
			LoggingFW.log(40000, this, "Unable to save " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Puts the backup (path + ".bak") back in place when the file itself is missing.
	 */
	protected void restoreLastBackup(String path) {
		File backup = new File(path + ".bak");
		// Acts only when the file is missing, so an existing file is left as it is; the backup is
		// copied, not moved.
		if (!new File(path).exists() && backup.exists()) {
			try {
				CommonUtils.copyFile(backup, new File(path));
				LoggingFW.log(30000, this, path + " was missing and has been restored from its backup");
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to restore " + path + " from its backup: " + e.getMessage());
			}
		}
	}
}
