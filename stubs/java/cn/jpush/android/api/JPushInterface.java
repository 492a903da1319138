package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

/**
 * Stand-in for the push SDK's JPushInterface (the push service itself is not rebuilt).
 * It keeps what the app set in the preferences file {@link #PREFS}: the alias (key "alias"),
 * the tags (key "tags", joined with ",") and whether push is stopped (key "stopped").
 */
public class JPushInterface {
	public static final String PREFS = "jpush";

	/**
	 * This only saves and logs the values; the SDK's version registers them with its push server.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (alias == null) {
			editor.remove("alias");
		} else {
			editor.putString("alias", alias);
		}
		if (tags == null) {
			editor.remove("tags");
		} else {
			editor.putString("tags", TextUtils.join(",", tags));
		}
		editor.commit();
		Log.i("JPushInterface", "alias=" + alias + " tags=" + tags);
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	/**
	 * This only records the flag; the SDK's stopPush stops its push service.
	 */
	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
