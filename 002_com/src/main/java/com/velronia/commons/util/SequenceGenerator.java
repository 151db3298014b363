/*
 * Keeps named integer counters in a properties file in the config folder. They are loaded once,
 * when the lazily created singleton is first used.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named counters that keep counting across restarts (config/sequences.properties, written by save).
 */
public final class SequenceGenerator {
	private static SequenceGenerator instance;

	private final File file = new File(StaticConfig.getInstance().getConfigFolder(), "sequences.properties");
	private final Properties values = new Properties();

	private SequenceGenerator() {
		// A missing or unreadable file starts every counter from empty. The error is only logged.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage());
			}
		}
	}

	public static synchronized SequenceGenerator getInstance() {
		if (instance == null) {
			instance = new SequenceGenerator();
		}
		return instance;
	}

	/**
	 * The next value of the named counter, starting at 1.
	 */
	public synchronized int next(String name) {
		// Adds one to the stored value and stores the result, for example "41" becomes 42. The
		// change stays in memory until save() runs.
		int value = CommonUtils.parseIntOrDefault(values.getProperty(name), 0) + 1;
		values.setProperty(name, String.valueOf(value));
		return value;
	}

	public int nextId(String name) {
		return next(name);
	}

	/**
	 * Counts one more use of the named counter, saves it and returns the count.
	 */
	public int getCounter(String name) {
		// Unlike next and nextId, this writes the whole file after every increment.
		int value = next(name);
		save();
		return value;
	}

	public synchronized void save() {
		// Rewrites the file with every counter, replacing its earlier contents.
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, "Counters");
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to write " + file + ": " + e.getMessage());
		}
	}
}
