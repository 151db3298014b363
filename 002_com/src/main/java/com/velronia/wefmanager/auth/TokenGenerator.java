/*
 * Extends Credentials so that values set through the inherited setters feed directly into a
 * timestamped, encrypted token.
 */
package com.velronia.wefmanager.auth;

import com.velronia.commons.exception.VelroniaException;

public final class TokenGenerator extends Credentials {

	/**
	 * Generate a token using the credentials by 
	 * <OL>
	 * 	<LI>Creating a string in the format currentTime|server|userId|password</LI>
	 * 	<LI>encrypting the string created above</LI>
	 * </OL>
	 * Returns an empty string if the encryption fails.
	 */
	public final String generateToken() {
		// Unset fields concatenate as the text null, so a token built with nothing set encrypts a
		// string like 123|null|null|null.
		String str = System.currentTimeMillis() + "|" + getServerUrl() + "|" + getUserName() + "|" + getPassword(); 

		try {
			return com.velronia.commons.ant.Encryptor.encrypt(str, "ENCRYPTION_KEY!!");
		} catch (VelroniaException e) {
			return "";
		}
	}
}
