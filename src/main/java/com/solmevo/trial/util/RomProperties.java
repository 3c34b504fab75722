/*
 * Read-only view of the system partition's build.prop, parsed into a Properties object once at
 * construction; every public query delegates to it. Instances come only from load(), which returns
 * null instead of throwing when the file cannot be read, so callers must check for null.
 */
package com.solmevo.trial.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RomProperties {

	private final Properties properties = new Properties();

	private RomProperties() throws IOException {
		// getRootDirectory is the system directory, and Properties.load parses its key=value
		// lines.
		properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
	}

	public boolean hasKey(Object key) {
		return properties.containsKey(key);
	}

	public boolean hasValue(Object value) {
		return properties.containsValue(value);
	}

	/**
	 * The entry, key and value collections are the live views of the underlying table, so changes
	 * made through them change this object.
	 */
	public Set<Map.Entry<Object, Object>> entries() {
		return properties.entrySet();
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public Enumeration<Object> keys() {
		return properties.keys();
	}

	public Set<Object> keySet() {
		return properties.keySet();
	}

	public int size() {
		return properties.size();
	}

	public Collection<Object> values() {
		return properties.values();
	}

	/**
	 * Any IOException from opening or parsing the file is logged and turned into a null result.
	 */
	public static RomProperties load() {
		try {
			return new RomProperties();
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

}
