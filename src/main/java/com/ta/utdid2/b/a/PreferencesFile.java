/*
 * Keeps a typed key-value map in memory, loaded once from a properties file. Each value is written
 * there as its class's simple name, a colon and its text, so putLong("n", 5) is stored as "Long:5"
 * and read back as a Long. Getters read only the map. Changes wait in an Editor and reach both the
 * map and the file on commit, which rewrites every entry. A missing file gives an empty store.
 */
package com.ta.utdid2.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A preferences file: each value is stored as "Type:value" in a properties file, so that it
 * is read back with its type.
 */
public class PreferencesFile {
	private final File file;
	/**
	 * Values are Integer, Long, Float, Boolean or String, matching the tags the constructor
	 * parses.
	 */
	private final Map<String, Object> map = new HashMap<String, Object>();

	PreferencesFile(File file) {
		this.file = file;
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		// A read error is only printed, and whatever Properties loaded before it is still parsed
		// below.
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key);
			// Splits at the first colon, so a string value may hold colons of its own:
			// "String:a:b" gives "a:b".
			int i = v.indexOf(':');
			String s = v.substring(i + 1);
			switch (v.substring(0, i)) {
			case "Integer":
				map.put(key, Integer.valueOf(s));
				break;
			case "Long":
				map.put(key, Long.valueOf(s));
				break;
			case "Float":
				map.put(key, Float.valueOf(s));
				break;
			case "Boolean":
				map.put(key, Boolean.valueOf(s));
				break;
			// String and any tag not listed above both load as plain text.
			default:
				map.put(key, s);
			}
		}
	}

	public long getLong(String key, long defValue) {
		// The key must hold a Long; a value put through putInt loads as an Integer and fails this
		// cast.
		Long v = (Long) map.get(key);
		return v == null ? defValue : v;
	}

	public String getString(String key, String defValue) {
		String v = (String) map.get(key);
		return v == null ? defValue : v;
	}

	public Map<String, ?> getAll() {
		// Returns a copy, so a caller that edits the result does not change the store.
		return new HashMap<String, Object>(map);
	}

	public Editor edit() {
		// Each Editor keeps its own pending changes, and getters see none of them until commit.
		return new Editor();
	}

	/**
	 * False when the file is no longer there.
	 */
	public boolean exists() {
		return file.exists();
	}

	/**
	 * Editor: changes wait until commit(), which writes the whole store.
	 */
	public class Editor {
		// A null value removes its key.
		private final Map<String, Object> changes = new HashMap<String, Object>();
		/**
		 * Set by clear(). Commit wipes the map before it applies this edit's changes, so puts made
		 * in the same edit survive the clear.
		 */
		private boolean clear = false;

		public void putString(String key, String value) {
			changes.put(key, value);
		}

		public void putInt(String key, int value) {
			changes.put(key, value);
		}

		public void putLong(String key, long value) {
			changes.put(key, value);
		}

		public void putFloat(String key, float value) {
			changes.put(key, value);
		}

		public void putBoolean(String key, boolean value) {
			changes.put(key, value);
		}

		public void remove(String key) {
			changes.put(key, null);
		}

		public void clear() {
			clear = true;
		}

		public boolean commit() {
			Properties p = new Properties();
			if (clear) {
				map.clear();
				clear = false;
			}
			for (Map.Entry<String, Object> e : changes.entrySet()) {
				if (e.getValue() == null) {
					map.remove(e.getKey());
				} else {
					map.put(e.getKey(), e.getValue());
				}
			}
			// Pending changes are dropped even if the write below fails; by then the map already
			// holds them.
			changes.clear();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				Object v = e.getValue();
				// The tag is the simple class name, which is what the constructor switches on when
				// it loads.
				p.setProperty(e.getKey(), v.getClass().getSimpleName() + ":" + v);
			}
			// The whole map replaces the file each time. A false return means the file may be
			// stale, while memory is already updated.
			try (OutputStream out = new FileOutputStream(file)) {
				p.store(out, null);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
