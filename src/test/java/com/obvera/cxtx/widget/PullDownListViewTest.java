/*
 * Builds a pull-down list by hand, pulls it with synthetic touches to trigger a refresh, and
 * scrolls it to its last row to trigger load-more. Counters in the listener record each callback.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvera.cxtx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullDownListViewTest {
	private PullDownListView mView;
	private int mRefresh;
	private int mMore;

	@Before
	public void setUp() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new PullDownListView(a);
		ListView list = new ListView(a);
		// The list gets R.id.listview before onFinishInflate is called, as an inflated layout
		// would give it.
		list.setId(R.id.listview);
		mView.addView(list);
		mView.onFinishInflate();
		a.setContentView(mView);
		mView.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			public void onRefresh() {
				mRefresh++;
			}

			public void onLoadMore() {
				mMore++;
			}
		});
	}

	private void fill(int n) {
		String[] items = new String[n];
		for (int i = 0; i < n; i++) {
			items[i] = "item " + i;
		}
		mView.setAdatper(new ArrayAdapter<String>(mView.getContext(), android.R.layout.simple_list_item_1, items));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * All events reuse time t, and the finger moves in 10 px steps from y = 20: pull(30) sends
	 * moves at 20, 30, 40 and 50, then lifts at 50.
	 */
	private void pull(int distance) {
		long t = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 20; y <= 20 + distance; y += 10) {
			mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20 + distance, 0));
	}

	@Test
	public void pullPastHeaderRefreshes() {
		fill(3);
		int header = mView.getContext().getResources().getDimensionPixelSize(R.dimen.updatebar_height);
		pull(header); // the header follows half the finger's way: not far enough
		assertEquals(0, mRefresh);
		// With the header following half the finger's way, 3 * header moves it 1.5 header heights,
		// past its own height.
		pull(3 * header);
		assertEquals(1, mRefresh);
		// While refreshing, the view stays scrolled by minus one header height until
		// onRefreshComplete scrolls it back to 0.
		assertEquals(-header, mView.getScrollY());
		mView.onRefreshComplete();
		assertEquals(0, mView.getScrollY());
	}

	@Test
	public void reachingTheEndLoadsMore() {
		mView.setMore(true);
		mView.setAutoLoadMore(true);
		fill(40);
		assertEquals(0, mMore);
		mView.mListView.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mMore);
		mView.onLoadMoreComplete();
		mView.setMore(false);
		// The list returns to the top before reaching the end again, so this is a new arrival;
		// with more now false it must not call onLoadMore.
		mView.mListView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		mView.mListView.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mMore);
	}
}
