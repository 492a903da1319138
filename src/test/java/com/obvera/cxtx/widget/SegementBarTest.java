/*
 * Builds SegementBar with and without the number attribute and checks whether its middle child is
 * shown.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.obvera.cxtx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegementBarTest {

	@Test
	public void aTabCountOfTwoHidesTheMiddleSegment() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// number = 2 hides child 1, the middle segment.
		SegementBar two = new SegementBar(a, Robolectric.buildAttributeSet().addAttribute(R.attr.number, "2").build());
		assertEquals(View.GONE, two.getChildAt(1).getVisibility());
		// With no attribute, the middle child stays visible.
		SegementBar three = new SegementBar(a, Robolectric.buildAttributeSet().build());
		assertEquals(View.VISIBLE, three.getChildAt(1).getVisibility());
	}
}
