package cn.jpush.android.c;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for the push SDK's permission check. */
public class a {

	public static boolean c(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
