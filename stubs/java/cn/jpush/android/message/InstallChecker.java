package cn.jpush.android.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the push SDK's message checks. */
class InstallChecker {

	/** True for an http or https address with a host. */
	static boolean isValidUrl(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase();
		return (lower.startsWith("http://") && lower.length() > 7) || (lower.startsWith("https://") && lower.length() > 8);
	}

	/** The object under key, given either as an object or as JSON text; null when there is none. */
	static JSONObject extractJson(Context context, String msgId, JSONObject json, String key) {
		JSONObject inner = json.optJSONObject(key);
		if (inner != null) {
			return inner;
		}
		String text = json.optString(key, null);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
