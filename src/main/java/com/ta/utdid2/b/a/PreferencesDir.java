package com.ta.utdid2.b.a;

import java.io.File;

/**
 * 偏好文件所在的目录
 */
public class PreferencesDir {
	private final File dir;

	public PreferencesDir(String dirPath) {
		this.dir = new File(dirPath);
	}

	/**
	 * Opens the store name in this folder; mode is kept for the callers' form.
	 */
	public PreferencesFile getPreferences(String name, int mode) {
		return new PreferencesFile(new File(dir, name + ".properties"));
	}
}
