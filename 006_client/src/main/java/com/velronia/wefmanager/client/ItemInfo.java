/*
 * Mutable holder for one entry's title, location, comment and selected and hidden flags, with no
 * validation; the strings stay null until they are set.
 */
package com.velronia.wefmanager.client;

public final class ItemInfo {
	
	private String title, location, comment;
	/**
	 * Both flags default to false, so a new entry is neither selected nor hidden.
	 */
	private boolean selected, hidden;
	
	public final String getLocation() {
		return location;
	}
	public final String getTitle() {
		return title;
	}
	public final String getComment() {
		return comment;
	}
	public final boolean isSelected() {
		return selected;
	}
	public final boolean isHidden() {
		return hidden;
	}
	
	public final void setSelected( boolean selected) {
		this.selected = selected;
	}
	public final void setLocation( String location) {
		this.location = location;
	}
	public final void setHidden( boolean hidden) {
		this.hidden = hidden;
	}
	public final void setTitle( String title) {
		this.title = title;
	}
	public final void setComment( String comment) {
		this.comment = comment;
	}
}
