package cn.jpush.android.service;

import android.content.Context;

/** Stand-in for the push SDK's configuration store: values kept in the preferences file "jpush_config". */
public class ConfigHelper {

	public static String getValue(Context context, String key, String def) {
		return context.getSharedPreferences("jpush_config", Context.MODE_PRIVATE).getString(key, def);
	}
}
