package com.velronia.sradef.servlet.support;

/**
 * The session worker as the permission checks see it.
 */
public interface WorkerRole {
	/** 1 user, 2 administrator, 0 not logged in. */
	int getRole();
}
