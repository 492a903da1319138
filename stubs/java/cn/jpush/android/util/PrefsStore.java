package cn.jpush.android.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the push SDK's preference store: values kept in memory for the process. */
class PrefsStore {
	private static final Map<String, String> sValues = new HashMap<String, String>();

	static synchronized String getString(String key, String def) {
		String value = sValues.get(key);
		return value != null ? value : def;
	}

	static synchronized void putString(String key, String value) {
		sValues.put(key, value);
	}
}
