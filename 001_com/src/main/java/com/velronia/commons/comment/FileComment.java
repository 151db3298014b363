/*
 * Holds one file's comment record (author, text, creation and modification times, and an html
 * flag) and moves it to and from a small XML document through the XmlConfigBase helpers.
 * loadFromFile fills the fields from an existing document. saveToFile rebuilds the document from
 * scratch under a FileComment root, restamps lastModified and writes it with a backup.
 */
package com.velronia.commons.comment;

import com.velronia.commons.util.xml.XmlConfigBase;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FileComment extends XmlConfigBase {
	private String author;
	private String comment;
	/**
	 * Set at construction time; a successful loadFromFile replaces it with the stored value,
	 * passing 0 as the fallback.
	 */
	private long creationDate = System.currentTimeMillis();
	private boolean html;
	private long lastModified = System.currentTimeMillis();

	public FileComment() {
		// Matches the "true" fallback used for html on load, so new and loaded records both
		// default to html.
		this.html = true;
	}
		
	public final String getAuthor() {
		return author;
	}
	public final String getComment() {
		return comment;
	}
	public final long getCreationDate() {
		return creationDate;
	}
	public final long getLastModified() {
		return lastModified;
	}
	
	public final boolean loadFromFile( File file ) {
		// A missing file returns false without logging; only a failed read is logged.
		if ( !file.exists() ) {
			return false;
		}
		
		boolean status = readConfigFile(file);
		if ( !status ) {
			LoggingFW.log( 40000, this, "Unable to read " + file.getAbsolutePath() );
			return status;
		}
		
		this.author        = this.getEmbeddedNodeValue("author");
		this.comment       = this.getEmbeddedNodeValue("comment");
		this.creationDate  = this.getEmbeddedNodeValueLong( "creationDate", 0 ); 
		this.lastModified  = this.getEmbeddedNodeValueLong( "lastModified", 0 );
		// Any stored value other than exactly "true", such as "TRUE" or "yes", turns html off.
		this.html 		   = this.getEmbeddedNodeValue("html", "true").equals("true");
		
		return true;
	}

	public final void saveToFile(File file) {
		// Replaces any document kept from an earlier load, so a save writes only the elements
		// built below.
		this.document = createNewDocument();

		// root
		final Node root = document.createElement("FileComment");
		document.appendChild(root);
		
		Element elem = null;
		
		elem = document.createElement("author");		
		// CDATA keeps characters such as < and & in the author and comment text as written.
		elem.appendChild(document.createCDATASection(this.author));
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);

		elem = document.createElement("comment");		
		elem.appendChild(document.createCDATASection(this.comment));
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);		

		elem = document.createElement("creationDate");
		elem.appendChild(document.createTextNode(creationDate + ""));
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);

		elem = document.createElement("html");
		elem.appendChild(document.createTextNode(html + ""));
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);


		elem = document.createElement("lastModified");
		// Only lastModified is restamped on save; creationDate keeps its loaded or
		// construction-time value.
		this.lastModified = System.currentTimeMillis();
		elem.appendChild(document.createTextNode(lastModified + ""));
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);
		
		root.appendChild(this.extraPadding(2));
		root.appendChild(elem);
		
		root.appendChild(this.extraPadding(0));
		saveDocumentWithBackup(file.getAbsolutePath());

	}

	public final void setAuthor(String author) {
		this.author = author;
	}
	
	public final void setComment(String comment) {
		this.comment = comment;
	}
}
