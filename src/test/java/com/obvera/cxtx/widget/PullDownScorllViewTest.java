/*
 * Wraps a ScrollView with 2000 px of content in the pull-down scroll view and checks that
 * load-more fires only once the scroll reaches the end.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvera.cxtx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullDownScorllViewTest {
	private int mMore;

	@Test
	public void scrollingToTheEndLoadsMore() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullDownScorllView view = new PullDownScorllView(a);
		ScrollView scroll = new ScrollView(a);
		scroll.setId(R.id.scorllview);
		LinearLayout content = new LinearLayout(a);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(new View(a), new LinearLayout.LayoutParams(100, 2000));
		scroll.addView(content);
		view.addView(scroll);
		// The scroll view gets R.id.scorllview before onFinishInflate is called, as an inflated
		// layout would give it.
		view.onFinishInflate();
		a.setContentView(view);
		view.setRefreshListioner(new PullDownScorllView.OnRefreshListioner() {
			public void onRefresh() {
			}

			public void onLoadMore() {
				mMore++;
			}
		});
		view.setMore(true);
		view.setAutoLoadMore(true);
		// Layout must run before scrolling, so the scroll range is known when scrollTo clamps the
		// offset.
		shadowOf(Looper.getMainLooper()).idle();
		scroll.scrollTo(0, 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mMore);
		// ScrollView.scrollTo clamps 2000 to content height minus view height, which is the bottom
		// edge.
		scroll.scrollTo(0, 2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mMore);
	}
}
