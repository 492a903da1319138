/*
 * Lays a letter bar out at 30x270 and drags a finger down it, checking that the listener hears a
 * letter only when the touched slot changes.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyLetterListViewTest {

	@Test
	public void touchReportsLetterUnderFinger() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(a);
		MyLetterListView bar = new MyLetterListView(a);
		root.addView(bar, new FrameLayout.LayoutParams(30, 270)); // 27 letters of 10 px
		a.setContentView(root);
		// Idling the looper runs layout, so the bar has its 270 px height before touches are split
		// into 10 px slots.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> letters = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				letters.add(s);
			}
		});
		// y = 5 falls in slot 0, which holds "#".
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 35, 0));
		// y = 38 stays in slot 3, like y = 35 (C), so no second C is reported, as the assertion
		// requires.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 38, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 265, 0));
		// Lifting at the same point adds no entry.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15, 265, 0));
		assertEquals("[#, C, Z]", letters.toString());
	}
}
