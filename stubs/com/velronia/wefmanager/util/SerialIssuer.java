package com.velronia.wefmanager.util;

/**
 * Stand-in for the maker's serial number records: whether the maker issued a serial number to a
 * company. The maker's records cannot be had, so this stand-in always refuses and no serial number
 * passes LicenseManager.checkLicenseKey.
 */
final class SerialIssuer {

	private SerialIssuer() {}

	static boolean hasIssued(String sn, String company) {
		return false;
	}
}
