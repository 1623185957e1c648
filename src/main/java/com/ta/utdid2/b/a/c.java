/*
 * Keeps one named preference set in two places, the app's private SharedPreferences and a
 * PreferencesFile in a directory on external storage, and keeps the two in step. The constructor
 * opens both stores and reads their "t" or "t2" timestamps to decide which copy wins. It
 * overwrites the other store with the winner, then may stamp "t2" on both. putString and remove
 * only stage changes on lazily created editors for both stores. commit writes those changes,
 * stamps "t" unless T2 mode is on, and reopens the stores so later reads see the written data.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * 统一管理SDCARD和Context下的偏好文件配置
 */
@SuppressWarnings("deprecation")
public class c {
	public String mName = "";
	public String mDirName = "";
	public boolean mShared = false;

	public boolean mCanRead = false;
	public boolean mCanWrite = false;

	public SharedPreferences mPrefs = null;
	public PreferencesFile mExternalPrefs = null;

	public SharedPreferences.Editor mEditor = null;
	public PreferencesFile.Editor mExternalEditor = null;

	public Context mContext = null;
	public PreferencesDir mExternalDir = null;

	public boolean mT2 = false;

	/**
	 * 
	 * @param context
	 * @param dirName
	 *            SDCARD下的目录名
	 * @param name
	 *            偏好文件名
	 * @param shared
	 * @param T2
	 *            为true时按"t2"时间戳同步两个存储器
	 */
	public c(Context context, String dirName, String name,
			boolean shared, boolean T2) {
		this.mShared = shared;
		this.mT2 = T2;
		this.mName = name;
		this.mDirName = dirName;
		this.mContext = context;

		// t1 stays 0 when there is no context, so the later steps treat the internal store as
		// never stamped.
		long t1 = 0;
		if (context != null) {
			mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			t1 = mPrefs.getLong("t", 0);
		}

		String state = null;
		try {
			// Get SDCARD state
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// MEDIA_MOUNTED makes the card readable and writable, read-only mounting only readable,
		// and any other state neither.
		if (StringUtils.isEmpty(state)) {
			mCanRead = false;
			mCanWrite = false;
		} else {
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				mCanRead = true;
				mCanWrite = true;
			} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				mCanRead = true;
				mCanWrite = false;
			} else {
				mCanRead = false;
				mCanWrite = false;
			}
		}

		long t2 = 0;
		// The do/while(false) is a breakable block: every break skips the rest of the sync and
		// falls through to the stamping step with whatever t1 and t2 hold at that point.
		do {
			// SDCARD 是否可读取
			if (!mCanRead && !mCanWrite) {
				break;
			}
			if (context == null) {
				break;
			}
			// 目录名不能为空
			if (StringUtils.isEmpty(dirName)) {
				break;
			}
			// 创建目录
			mExternalDir = openDir(dirName);
			if (mExternalDir == null) {
				break;
			}

			try {
				mExternalPrefs = mExternalDir.getPreferences(name, 0);
				t2 = mExternalPrefs.getLong("t", 0);
			} catch (Exception exception1) {
				break;
			}

			try {
				// Without T2 the store with the larger "t" (its last commit time) wins; for
				// example t1=500 and t2=300 copies internal over external. On a tie the internal
				// copy is written out so both stores match.
				if (!T2) {
					if (t1 > t2) {
						copy(mPrefs, mExternalPrefs);
						// Reopen after copying so the mExternalPrefs field holds the written contents.
						mExternalPrefs = mExternalDir.getPreferences(name, 0);
					} else if (t1 < t2) {
						copy(mExternalPrefs, mPrefs);
						mPrefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
					} else {
						if (t1 != t2) {
							break;
						}
						copy(mPrefs, mExternalPrefs);
						mExternalPrefs = mExternalDir.getPreferences(name, 0);
					}
				} else {
					// In T2 mode the "t2" stamps decide instead, and the smaller nonzero one wins:
					// internal 100 and external 200 copies internal over external. A zero stamp
					// loses to any nonzero one, and a tie copies internal outward.
					t1 = mPrefs.getLong("t2", 0);
					t2 = mExternalPrefs.getLong("t2", 0);

					if ((t1 < t2) && (t1 > 0)) {
						copy(mPrefs, mExternalPrefs);
						mExternalPrefs = mExternalDir.getPreferences(name, 0);
					} else if (t1 > t2 && t2 > 0) {
						copy(mExternalPrefs, mPrefs);
						mPrefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
					} else if (t1 == 0 && t2 > 0) {
						copy(mExternalPrefs, mPrefs);
						mPrefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
					} else if (t2 == 0 && t1 > 0) {
						copy(mPrefs, mExternalPrefs);
						mExternalPrefs = mExternalDir.getPreferences(name, 0);
					} else {
						if (t1 != t2) {
							break;
						}
						copy(mPrefs, mExternalPrefs);
						mExternalPrefs = mExternalDir.getPreferences(name, 0);
					}
				}
			} catch (Exception exception) {
			}
		} while (false);

		// t1 and t2 hold "t" values without T2 but "t2" values with it. The current time is
		// written as "t2" when they differ or both are zero; in T2 mode it is written only when
		// both are zero, so an existing "t2" is kept.
		if (t1 != t2 || (t1 == 0 && t2 == 0)) {
			long t3 = System.currentTimeMillis();
			if (!T2 || (T2 && t1 == 0 && t2 == 0)) {
				if (mPrefs != null) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putLong("t2", t3);
					editor.commit();
				}
				// An external write failure is ignored, so the internal stamp still stands.
				try {
					if (mExternalPrefs != null) {
						PreferencesFile.Editor externalEditor = mExternalPrefs.edit();
						externalEditor.putLong("t2", t3);
						externalEditor.commit();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Also stores the result in mExternalDir, which commit uses later to reopen the external
	 * store.
	 */
	private PreferencesDir openDir(String dirName) {
		File file = this.makeDir(dirName);
		if (file != null) {
			this.mExternalDir = new PreferencesDir(file.getAbsolutePath());
			return this.mExternalDir;
		}
		return null;
	}

	/**
	 * Builds external root + separator + dirName and creates any missing directories; returns null
	 * only when the platform gives no external root.
	 */
	private File makeDir(String dirName) {
		File dir = Environment.getExternalStorageDirectory();
		if (dir != null) {
			File file = new File(String.format("%s%s%s", dir
					.getAbsolutePath(), File.separator, dirName));
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		}

		return null;
	}

	/**
	 * Replaces the destination's contents wholesale. It is cleared first, then every String,
	 * Integer, Long, Float or Boolean entry is copied, and values of any other type are dropped. A
	 * failed commit is swallowed.
	 */
	private void copy(SharedPreferences prefs, PreferencesFile config) {
		if ((prefs != null) && (config != null)) {
			PreferencesFile.Editor editor = config.edit();
			if (editor != null) {
				editor.clear();

				Map<String, ?> map = prefs.getAll();
				for (Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator(); iterator
						.hasNext();) {

					Map.Entry<String, ?> entry = iterator.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					if (val instanceof String) {
						editor.putString(key, (String) val);
					} else if (val instanceof Integer) {
						editor.putInt(key, (Integer) val);
					} else if (val instanceof Long) {
						editor.putLong(key, (Long) val);
					} else if (val instanceof Float) {
						editor.putFloat(key, (Float) val);
					} else if (val instanceof Boolean) {
						editor.putBoolean(key, (Boolean) val);
					}
				}
				try {
					editor.commit();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same wholesale replace in the other direction, but here an exception from commit is not
	 * caught and reaches the caller.
	 */
	private void copy(PreferencesFile config, SharedPreferences prefs) {
		if ((config != null) && (prefs != null)) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.clear();

				Map<String, ?> map = config.getAll();
				for (Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator(); iterator
						.hasNext();) {

					Map.Entry<String, ?> entry = iterator.next();
					String key = entry.getKey();
					Object val = entry.getValue();
					if (val instanceof String) {
						editor.putString(key, (String) val);
					} else if (val instanceof Integer) {
						editor.putInt(key, (Integer) val);
					} else if (val instanceof Long) {
						editor.putLong(key, (Long) val);
					} else if (val instanceof Float) {
						editor.putFloat(key, (Float) val);
					} else if (val instanceof Boolean) {
						editor.putBoolean(key, (Boolean) val);
					}
				}

				editor.commit();
			}
		}
	}

	/**
	 * Editors are created once and reused across commits. The external editor is made only if the
	 * card was writable when this object was built, and checkExternalFile may then run a full
	 * commit.
	 */
	private void initEditors() {
		if ((mEditor == null) && (mPrefs != null)) {
			mEditor = mPrefs.edit();
		}
		if ((mCanWrite) && (mExternalEditor == null)
				&& (mExternalPrefs != null)) {
			mExternalEditor = mExternalPrefs.edit();
		}
		checkExternalFile();
	}

	/**
	 * When mExternalPrefs.exists() returns false, a full commit runs before returning.
	 */
	private boolean checkExternalFile() {
		if (mExternalPrefs != null) {
			boolean flag = mExternalPrefs.exists();
			if (!flag) {
				commit();
			}
			return flag;
		}
		return false;
	}

	/**
	 * Stamps "t" with the current time unless T2 mode is on, so the next constructor sync sees
	 * this store as newest. Returns false when the internal or external commit fails or the
	 * external commit throws.
	 */
	public boolean commit() {
		long t = System.currentTimeMillis();
		boolean flag = true;
		if (mEditor != null) {
			if (!mT2 && mPrefs != null) {
				mEditor.putLong("t", t);
			}
			flag = mEditor.commit();
		}

		if (mPrefs != null && mContext != null) {
			// Reopened so mPrefs reflects what was just written.
			mPrefs = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
		}

		String state = null;
		try {
			// Get SDCARD state
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtils.isEmpty(state)) {
			return flag;
		}

		// 外接SDCARD可写时
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// With no external store yet, one is created and seeded as a full copy: internal to
			// external normally, or external to internal in T2 mode. No external commit runs on
			// this call, since no external editor was holding edits.
			if (mExternalPrefs == null) {
				PreferencesDir dir = openDir(mDirName);
				if (dir != null) {
					mExternalPrefs = dir.getPreferences(mName, 0);
					if (!mT2) {
						copy(mPrefs, mExternalPrefs);
					} else {
						copy(mExternalPrefs, mPrefs);
					}
					mExternalEditor = mExternalPrefs.edit();
				}
			} else {
				try {
					if (mExternalEditor != null) {
						if (!mExternalEditor.commit()) {
							flag = false;
						}
					}
				} catch (Exception exception) {
					flag = false;
				}
			}
		}

		// Reopened after writing so getString reads the fresh external contents; an error leaves
		// the previous object in place.
		if (state.equals(Environment.MEDIA_MOUNTED)
				|| (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && mExternalPrefs != null)) {
			try {
				if (mExternalDir != null) {
					mExternalPrefs = mExternalDir.getPreferences(mName, 0);
				}
			} catch (Exception exception2) {
			}
		}
		return flag;
	}

	/**
	 * An internal value wins unless it is empty. Otherwise the external value is used, and
	 * "" is returned when neither store exists.
	 */
	public String getString(String key) {
		// May first commit pending edits when the external file has gone missing.
		checkExternalFile();
		if (mPrefs != null) {
			String value = mPrefs.getString(key, "");
			if (!StringUtils.isEmpty(value)) {
				return value;
			}
		}
		if (mExternalPrefs != null) {
			return mExternalPrefs.getString(key, "");
		}
		return "";
	}

	public void putString(String key, String val) {
		// Key "t" is refused because it holds the sync timestamp, and an empty key is ignored.
		// Changes are only staged until commit().
		if (StringUtils.isEmpty(key) || key.equals("t")) {
			return;
		}
		initEditors();
		if (mEditor != null) {
			mEditor.putString(key, val);
		}
		if (mExternalEditor != null) {
			mExternalEditor.putString(key, val);
		}
	}

	public void remove(String key) {
		// Same guards as putString; the removal takes effect on commit().
		if (StringUtils.isEmpty(key) || key.equals("t")) {
			return;
		}
		initEditors();
		if (mEditor != null) {
			mEditor.remove(key);
		}
		if (mExternalEditor != null) {
			mExternalEditor.remove(key);
		}
	}
}
