package com.velronia.commons.profile;

/**
 * A named profile. getName identifies it to the system, while getDescription is the text meant for
 * the end user.
 */
public interface UserProfile {

	/**
	 * It is a name by which this profile can be identified.
	 * 
	 * @return name of the profile
	 */
	public String getName();

	/**
	 * Indicates whether the profile is enabled or disabled.
	 *  
	 * @return true if the profile is enabled otherwise false
	 */
	public boolean isEnabled();

	/**
	 * It is a description of the profile for the user to know what it is for. The
	 * {@link UserProfile#getName()} is meant for the system and not the end user
	 * 
	 * @return description
	 */
	public String getDescription();

	/**
	 * Indicates whether the profile is secured.
	 * 
	 * @return true or false
	 */
	public boolean isSecure();

	/**
	 * Returns the full path of the profile that has been selected.
	 * 
	 * @return the full path of the selected profile
	 */
	public String getPath();

}
