package cn.jpush.android.service;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Stand-in for the push SDK's service interface. There is no push server to report to, so
 * message status reports are written to the log.
 */
public class ServiceInterface {

	public static void reportStatus(String msgId, int code, Context context) {
		Log.i("ServiceInterface", "message " + msgId + " status " + code);
	}

	public static void reportStatusDetail(String msgId, int code, String detail, Context context) {
		Log.i("ServiceInterface", "message " + msgId + " status " + code + " " + detail);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
