/*
 * Starts a child process, discards all of its output and blocks until it exits, reducing the
 * outcome to a boolean. Only a failure to start throws.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

/**
 * Runs an operating system command and waits for it.
 */
public final class CommandExecutor {

	/**
	 * @param command the program and its arguments
	 * @param workingDir the folder to run in; null for the current one
	 * @return true if the command ran and ended with exit code 0
	 */
	public boolean execute(String[] command, File workingDir) {
		try {
			// Error output is merged into standard output and both are discarded. The child
			// therefore never stalls on a full pipe, but its messages are lost.
			Process p = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Waits with no time limit.
			int exit = p.waitFor();
			if (exit != 0) {
				LoggingFW.log(30000, this, command[0] + " ended with exit code " + exit);
			}
			return exit == 0;
		} catch (IOException e) {
			// A failure to start, such as a missing program, is thrown rather than returned as
			// false.
			throw new VelroniaException("Unable to run " + command[0] + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers higher up still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
