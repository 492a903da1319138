package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the push SDK's command settings: values kept in the preferences file "jpush_command". */
class CommandParser {

	static int getInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush_command", Context.MODE_PRIVATE);
	}
}
