/*
 * Lazily creates one shared instance on the first getInstance call and returns that same instance
 * afterwards.
 */
package com.velronia.commons.net.mail;

import java.util.ArrayList;

public final class SharedListHolder {
    private static SharedListHolder instance = null;

    private SharedListHolder() {
	new ArrayList(10);
    }
    
    public static SharedListHolder getInstance() {
	if (instance == null)
	    instance = new SharedListHolder();
	return instance;
    }
}
