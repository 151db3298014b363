/*
 * Holds no state; constructing an instance writes a single entry at level 10000 with the instance
 * as its source, and does nothing else.
 */
package com.velronia.commons.ant;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Marks the start of an embedded Ant run of an update step. Ant's Project loads its core tasks
 * itself, so nothing more has to be set up; the start is logged.
 */
public final class AntInitializer {

	public AntInitializer() {
		LoggingFW.log(10000, this, "Starting an embedded Ant run");
	}
}
