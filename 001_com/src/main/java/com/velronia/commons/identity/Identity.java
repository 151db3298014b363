/*
 * Contract for an entity exposing an enabled flag, display name and key.
 */
package com.velronia.commons.identity;

public interface Identity {

	public abstract boolean isEnabled();

	public abstract String getDisplayName();

	public abstract String getKey();

}
