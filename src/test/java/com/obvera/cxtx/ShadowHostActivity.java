package com.obvera.cxtx;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix, not part of the app: Robolectric's ShadowActivity answers getParent() and
 * getCurrentFocus() from fields only its own setters fill, so an activity that
 * LocalActivityManager (HomeActivity's ActivityGroup) starts sees no parent, and no screen sees
 * its focused field. These answer what Android attached: the parent and the window's focus.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		// The shadow's own field wins when its setter filled it.
		Activity parent = super.getParent();
		// Otherwise this reads Activity.mParent, which Android fills for an activity started
		// inside a group.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected View getCurrentFocus() {
		View focus = super.getCurrentFocus();
		// Before a window exists, the shadow's null answer stands. After that, the window's
		// focused view is returned.
		return focus != null || realActivity.getWindow() == null ? focus : realActivity.getWindow().getCurrentFocus();
	}
}
