package com.obvera.cxtx;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not part of the app: Robolectric's package manager on SDK 35 lacks
 * getSdkSandboxPackageName, which LocalActivityManager (HomeActivity's ActivityGroup)
 * reaches through this check. No activity here is an SDK sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so LocalActivityManager takes the ordinary start path and never reaches
		// the missing package manager call.
		return false;
	}
}
