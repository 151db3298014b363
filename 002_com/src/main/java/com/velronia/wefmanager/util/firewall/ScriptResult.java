/*
 * Holds one exit code; both constructors store only that code.
 */
package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.text.NameValuePairs;

/**
 * The exit code of a firewall script (the name/value pairs it printed are not read by any caller).
 */
final class ScriptResult {

	private final int resultCode;

	ScriptResult(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * The output is accepted and dropped, so this behaves like the one-argument constructor.
	 */
	ScriptResult(int resultCode, NameValuePairs output) {
		this.resultCode = resultCode;
	}

	int getResultCode() {
		return resultCode;
	}
}
