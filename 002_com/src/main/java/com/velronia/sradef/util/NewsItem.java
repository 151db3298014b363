/*
 * Plain bean; the text set by setBody is read back by getText.
 */
package com.velronia.sradef.util;

/**
 * One news item fetched from the vendor's web site.
 */
public final class NewsItem {

	private int id;
	private String body;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getText() {
		return body;
	}
}
