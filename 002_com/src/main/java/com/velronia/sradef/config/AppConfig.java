/*
 * Loads typed settings once, on the first getInstance, from AppConfig.xml, or from
 * AppConfig.default.xml when that file is missing. They go into two insertion-ordered maps keyed
 * by name: text values and type codes. Getters read the value map and fall back to defaults.
 * setConfigValue changes only existing keys and addConfigValue only new ones, both validating
 * against the type. Nothing is written until saveConfig rewrites AppConfig.xml from the maps.
 */
package com.velronia.sradef.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application's persisted configuration values, kept in AppConfig.xml in the config folder; a new install
 * starts from AppConfig.default.xml.
 * Each value has a type: 1 string, 2 integer, 4 boolean.
 */
public final class AppConfig {
	public static final short TYPE_STRING = 1;
	public static final short TYPE_INTEGER = 2;
	public static final short TYPE_BOOLEAN = 4;

	private static AppConfig instance = null;

	private final Map<String, String> values = new LinkedHashMap<String, String>();
	/**
	 * setConfigValue and addConfigValue use this map to tell existing keys from new ones.
	 */
	private final Map<String, Short> types = new LinkedHashMap<String, Short>();
	/**
	 * Always AppConfig.xml, even when the values came from the default file, so the first save
	 * creates it.
	 */
	private final File file;

	private AppConfig(File file) {
		this.file = file;
		load(file.exists() ? file : new File(file.getParentFile(), "AppConfig.default.xml"));
	}

	public static synchronized AppConfig getInstance() {
		// Lazy creation under the class lock, so concurrent first callers share one instance.
		if (instance == null) {
			instance = new AppConfig(new File(StaticConfig.getInstance().getConfigFolder(), "AppConfig.xml"));
		}
		return instance;
	}

	private void load(File file) {
		if (!file.exists()) {
			// Without either file the config is empty and every getter returns its default.
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// param elements are taken from anywhere in the document, not just from under the
			// root.
			NodeList list = doc.getElementsByTagName("param");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				String name = e.getAttribute("name");
				short type = TYPE_STRING;
				try {
					// A missing or non-numeric type attribute fails to parse, so the type stays
					// string.
					type = Short.parseShort(e.getAttribute("type"));
				} catch (NumberFormatException ignore) {
					// a value without a type is a string
				}
				// A repeated name keeps its last value and type.
				values.put(name, e.getTextContent());
				types.put(name, type);
			}
		} catch (Exception e) {
			// A parse failure is logged; params read before it stay loaded.
			LoggingFW.log(40000, this, "Unable to read " + file + ": " + e.getMessage(), e);
		}
	}

	public synchronized String getStringValue(String key) {
		return getStringValue(key, "");
	}

	public synchronized String getStringValue(String key, String defaultValue) {
		String v = values.get(key);
		return v == null ? defaultValue : v;
	}

	public synchronized int getIntValue(String key, int defaultValue) {
		String v = values.get(key);
		if (v == null) {
			return defaultValue;
		}
		try {
			// For example, " 25 " gives 25, while "abc" or a value beyond the int range gives the
			// default.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The name 001's handlers use for getIntValue. */
	public synchronized int getLongValue(String key, int defaultValue) {
		return getIntValue(key, defaultValue);
	}

	public synchronized int getLongValue(String key) {
		return getIntValue(key, 0);
	}

	public synchronized boolean getBooleanValue(String key) {
		// Only true, in any case, counts; "yes", "1" or a missing key give false.
		return "true".equalsIgnoreCase(getStringValue(key).trim());
	}

	public synchronized boolean isConfigured(String key) {
		// True even for a key whose value is empty.
		return values.containsKey(key);
	}

	private static void validate(String key, String value, short type) {
		if (type == TYPE_INTEGER) {
			try {
				// Checked as a long, so "3000000000" passes here, yet getIntValue returns the
				// default for it.
				Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				throw new InvalidInputException("The value for " + key + " must be a number: " + value);
			}
		} else if (type == TYPE_BOOLEAN && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new InvalidInputException("The value for " + key + " must be true or false: " + value);
		}
	}

	/**
	 * @return false if the key does not exist yet (then add it with addConfigValue)
	 */
	public synchronized boolean setConfigValue(String key, String value) {
		Short type = types.get(key);
		if (type == null) {
			return false;
		}
		// null is stored as an empty string, which an integer key refuses.
		validate(key, value == null ? "" : value, type);
		// Changes stay in memory until saveConfig.
		values.put(key, value == null ? "" : value);
		return true;
	}

	/**
	 * @return false if the key exists already
	 */
	public synchronized boolean addConfigValue(String key, String value, short type) {
		if (types.containsKey(key)) {
			return false;
		}
		validate(key, value == null ? "" : value, type);
		values.put(key, value == null ? "" : value);
		types.put(key, type);
		return true;
	}

	public synchronized void saveConfig() {
		try {
			// The whole file is rebuilt from the maps, in load order followed by added keys, so
			// comments and other elements of the old file are not kept.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("config");
			doc.appendChild(root);
			for (Map.Entry<String, String> entry : values.entrySet()) {
				Element e = doc.createElement("param");
				e.setAttribute("name", entry.getKey());
				e.setAttribute("type", String.valueOf(types.get(entry.getKey())));
				e.setTextContent(entry.getValue());
				root.appendChild(e);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// Creates the config folder if needed, then overwrites the file in place.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure surfaces as InvalidInputException, carrying only the message.
			throw new InvalidInputException("Unable to save " + file + ": " + e.getMessage());
		}
	}
}
