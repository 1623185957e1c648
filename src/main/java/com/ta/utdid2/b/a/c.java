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
	public String b = "";
	public String c = "";
	public boolean f = false;

	public boolean g_3 = false;
	public boolean h = false;

	public SharedPreferences a = null;
	public PreferencesFile a_5 = null;

	public SharedPreferences.Editor a_6 = null;
	public PreferencesFile.Editor a_7 = null;

	public Context mContext = null;
	public PreferencesDir a_8 = null;

	public boolean i = false;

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
		// The "t" stamp of each store decides which copy overwrites the other. Outside T2 mode the
		// newer one wins, and on a tie the internal copy is pushed to the external one.
		this.f = shared;
		this.i = T2;
		this.b = name;
		this.c = dirName;
		this.mContext = context;

		long t1 = 0;
		if (context != null) {
			// Mode 0 opens the internal file private to this app.
			a = context.getSharedPreferences(name, 0);
			t1 = a.getLong("t", 0);
		}

		String state = null;
		try {
			// Get SDCARD state
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// g_3 means the card is readable and h means it is writable. MEDIA_MOUNTED sets both,
		// read-only mounting sets only g_3, and any other state sets neither.
		if (StringUtils.isEmpty(state)) {
			g_3 = false;
			h = false;
		} else {
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				g_3 = true;
				h = true;
			} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				g_3 = true;
				h = false;
			} else {
				g_3 = false;
				h = false;
			}
		}

		long t2 = 0;
		do {
			// SDCARD 是否可读取
			if (!g_3 && !h) {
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
			a_8 = a(dirName);
			if (a_8 == null) {
				break;
			}

			try {
				// Any failure opening the external store leaves the two stores unsynced.
				a_5 = a_8.getPreferences(name, 0);
				t2 = a_5.getLong("t", 0);
			} catch (Exception exception1) {
				break;
			}

			try {
				if (!T2) {
					if (t1 > t2) {
						a(a, a_5);
						// Reopen after copying so the a_5 field holds the written contents.
						a_5 = a_8.getPreferences(name, 0);
					} else if (t1 < t2) {
						a(a_5, a);
						a = mContext.getSharedPreferences(name, 0);
					} else {
						if (t1 != t2) {
							break;
						}
						a(a, a_5);
						a_5 = a_8.getPreferences(name, 0);
					}
				} else {
					// In T2 mode the "t2" stamps replace the "t" values. The smaller non-zero
					// stamp wins, and 0 counts as missing. For example, t1=100 and t2=200 copies
					// internal over external.
					t1 = a.getLong("t2", 0);
					t2 = a_5.getLong("t2", 0);

					if ((t1 < t2) && (t1 > 0)) {
						a(a, a_5);
						a_5 = a_8.getPreferences(name, 0);
					} else if (t1 > t2 && t2 > 0) {
						a(a_5, a);
						a = mContext.getSharedPreferences(name, 0);
					} else if (t1 == 0 && t2 > 0) {
						a(a_5, a);
						a = mContext.getSharedPreferences(name, 0);
					} else if (t2 == 0 && t1 > 0) {
						a(a, a_5);
						a_5 = a_8.getPreferences(name, 0);
					} else {
						if (t1 != t2) {
							break;
						}
						a(a, a_5);
						a_5 = a_8.getPreferences(name, 0);
					}
				}
			} catch (Exception exception) {
			}
		} while (false);

		// Stamp "t2" with the current time when the stores disagree or both lack a stamp. In T2
		// mode this happens only when both are 0, so an existing "t2" is never moved forward.
		if (t1 != t2 || (t1 == 0 && t2 == 0)) {
			long t3 = System.currentTimeMillis();
			if (!T2 || (T2 && t1 == 0 && t2 == 0)) {
				if (a != null) {
					SharedPreferences.Editor editor = a.edit();
					editor.putLong("t2", t3);
					editor.commit();
				}
				try {
					if (a_5 != null) {
						PreferencesFile.Editor externalEditor = a_5.edit();
						externalEditor.putLong("t2", t3);
						externalEditor.commit();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private PreferencesDir a(String str) {
		File file = this.a_5(str);
		if (file != null) {
			String s = file.getAbsolutePath();
			this.a_8 = new PreferencesDir(s);
			return this.a_8;
		}
		return null;
	}

	private File a_5(String str) {
		File dir = Environment.getExternalStorageDirectory();
		if (dir != null) {
			File file2 = new File(String.format("%s%s%s", dir
					.getAbsolutePath(), File.separator, str));
			if (!file2.exists()) {
				file2.mkdirs();
			}
			return file2;
		}

		return null;
	}

	/**
	 * Copies only String, int, long, float and boolean entries of prefs into config. Other value
	 * types are dropped, and a failed commit is ignored.
	 */
	private void a(SharedPreferences prefs, PreferencesFile config) {
		if ((prefs != null) && (config != null)) {
			PreferencesFile.Editor editor = config.edit();
			if (editor != null) {
				editor.clear();

				Map<String, ?> map = prefs.getAll();
				for (Iterator<?> iterator = map.entrySet().iterator(); iterator
						.hasNext();) {

					Map.Entry<?, ?> entry = ((Map.Entry<?, ?>) iterator.next());
					String str = (String) entry.getKey();
					Object val = entry.getValue();
					if (val instanceof String) {
						editor.putString(str, (String) val);
					} else if (val instanceof Integer) {
						editor.putInt(str, (Integer) val);
					} else if (val instanceof Long) {
						editor.putLong(str, (Long) val);
					} else if (val instanceof Float) {
						editor.putFloat(str, (Float) val);
					} else if (val instanceof Boolean) {
						editor.putBoolean(str, (Boolean) val);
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
	 * clear() comes first, so keys missing from config are removed from prefs.
	 */
	private void a(PreferencesFile config, SharedPreferences prefs) {
		if ((config != null) && (prefs != null)) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.clear();

				Map<String, ?> map = config.getAll();
				for (Iterator<?> iterator = map.entrySet().iterator(); iterator
						.hasNext();) {

					Map.Entry<?, ?> entry = ((Map.Entry<?, ?>) iterator.next());
					String str = (String) entry.getKey();
					Object val = entry.getValue();
					if (val instanceof String) {
						editor.putString(str, (String) val);
					} else if (val instanceof Integer) {
						editor.putInt(str, (Integer) val);
					} else if (val instanceof Long) {
						editor.putLong(str, (Long) val);
					} else if (val instanceof Float) {
						editor.putFloat(str, (Float) val);
					} else if (val instanceof Boolean) {
						editor.putBoolean(str, (Boolean) val);
					}
				}

				editor.commit();
			}
		}
	}

	/**
	 * Editors are made lazily. The external one is made only if the card was writable at
	 * construction.
	 */
	private void b() {
		if ((a_6 == null) && (a != null)) {
			a_6 = a.edit();
		}
		if ((h) && (a_7 == null)
				&& (a_5 != null)) {
			a_7 = a_5.edit();
		}
		c();
	}

	/**
	 * When a_5.exists() returns false, a full commit runs before returning.
	 */
	private boolean c() {
		if (a_5 != null) {
			boolean flag = a_5.exists();
			if (!flag) {
				commit();
			}
			return flag;
		}
		return false;
	}

	/**
	 * Returns false if either store's commit fails. "t" is written only outside T2 mode, so T2
	 * mode never advances it.
	 */
	public boolean commit() {
		long t = System.currentTimeMillis();
		boolean flag = true;
		if (a_6 != null) {
			if (!i && a != null) {
				a_6.putLong("t", t);
			}
			flag = a_6.commit();
		}

		if (a != null && mContext != null) {
			a = mContext.getSharedPreferences(b, 0);
		}

		String s = null;
		try {
			// Get SDCARD state
			s = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtils.isEmpty(s)) {
			return flag;
		}

		// 外接SDCARD可写时
		if (s.equals(Environment.MEDIA_MOUNTED)) {
			boolean flag2 = false;
			// The card may have been mounted after construction. The external store is then opened
			// and seeded here, but its pending edits are not committed in this call.
			if (a_5 == null) {
				PreferencesDir dir = a(c);
				if (dir != null) {
					a_5 = dir.getPreferences(b, 0);
					if (!i) {
						a(a, a_5);
					} else {
						a(a_5, a);
					}
					a_7 = a_5.edit();
				}
			} else {
				try {
					if (a_7 != null) {
						flag2 = a_7.commit();
						if (!flag2) {
							flag = false;
						}
					}
				} catch (Exception exception) {
					flag = false;
				}
			}
		}

		// Reopen the external store so later reads see the commit.
		if (s.equals(Environment.MEDIA_MOUNTED)
				|| (s.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && a_5 != null)) {
			try {
				if (a_8 != null) {
					a_5 = a_8.getPreferences(b, 0);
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
		c();
		if (a != null) {
			String s = a.getString(key, "");
			if (!StringUtils.isEmpty(s)) {
				return s;
			}
		}
		if (a_5 != null) {
			return a_5.getString(key, "");
		}
		return "";
	}

	public void putString(String key, String val) {
		// The key "t" holds the sync stamp and cannot be written by callers.
		if (StringUtils.isEmpty(key) || key.equals("t")) {
			return;
		}
		b();
		if (a_6 != null) {
			a_6.putString(key, val);
		}
		if (a_7 != null) {
			a_7.putString(key, val);
		}
	}

	public void remove(String key) {
		// The key "t" cannot be removed by callers.
		if (StringUtils.isEmpty(key) || key.equals("t")) {
			return;
		}
		b();
		if (a_6 != null) {
			a_6.remove(key);
		}
		if (a_7 != null) {
			a_7.remove(key);
		}
	}
}
