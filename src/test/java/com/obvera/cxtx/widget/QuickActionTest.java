/*
 * Anchors a QuickAction to a 320x48 view at the top of the screen and adds two titled items. It
 * then checks the popup's rows, its up arrow, and that a row click reaches the item's listener.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvera.cxtx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	@Test
	public void itemsShowBelowAnchorAndClickThrough() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(a);
		View title = new View(a);
		root.addView(title, new FrameLayout.LayoutParams(320, 48));
		a.setContentView(root);
		// Layout runs first, so the anchor has its size and screen position when show() places the
		// popup.
		shadowOf(Looper.getMainLooper()).idle();
		final StringBuilder chosen = new StringBuilder();
		final QuickAction menu = new QuickAction(title);
		for (final String s : new String[] { "全部", "代金券" }) {
			ActionItem item = new ActionItem();
			item.setTitle(s);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chosen.append(s);
					// The listener closes the menu itself, and the final isShowing check depends
					// on this call.
					menu.dismiss();
				}
			});
			menu.addActionItem(item);
		}
		menu.show();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow w = menu.window;
		assertTrue(w.isShowing());
		// Rows are children of R.id.tracks in the order they were added, so child 1 is the second
		// item.
		ViewGroup tracks = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
		assertEquals("代金券", ((TextView) tracks.getChildAt(1).findViewById(R.id.title)).getText().toString());
		// With the anchor at the top edge, the popup is expected below it, pointed to by the up
		// arrow.
		assertEquals(View.VISIBLE, w.getContentView().findViewById(R.id.arrow_up).getVisibility());
		tracks.getChildAt(1).performClick();
		assertEquals("代金券", chosen.toString());
		assertFalse(w.isShowing());
	}
}
