/*
 * Feeds synthetic MotionEvents to the package's own GestureDetector and ScaleGestureDetector and
 * checks which callbacks fire, with their values. Time moves only when the paused main looper is
 * idled forward. Delayed callbacks such as tap confirmation and long press therefore fire at fixed
 * points, and mLog records their order.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {
	private final StringBuilder mLog = new StringBuilder();

	private MotionEvent ev(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, so each event looks like a fresh
		// touch.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	private static void wait(int ms) {
		// idleFor moves the looper clock forward and runs every message that falls due, including
		// the detector's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tapLongPressScrollAndUp() {
		GestureDetector d = new GestureDetector(RuntimeEnvironment.getApplication(),
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						mLog.append("scroll" + (int) dx + "," + (int) dy + " ");
						return true;
					}

					public boolean onUp(MotionEvent e) {
						mLog.append("up ");
						return true;
					}

					public boolean onSingleTapConfirmed(MotionEvent e) {
						mLog.append("tap ");
						return true;
					}

					public void onLongPress(MotionEvent e) {
						mLog.append("long ");
					}
				}, null, true);
		d.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
		d.onTouchEvent(ev(MotionEvent.ACTION_UP, 50, 50));
		// A quick down and up logs "up", and only after this wait does "tap" follow.
		wait(1000);
		d.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
		// Holding the finger down for this second logs "long" before the next "up".
		wait(1000);
		d.onTouchEvent(ev(MotionEvent.ACTION_UP, 50, 50));
		d.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
		// The scroll delta is the previous point minus the current one: (50−50, 50−90) = (0, −40).
		d.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 50, 90));
		d.onTouchEvent(ev(MotionEvent.ACTION_UP, 50, 90));
		wait(1000);
		assertEquals("up tap long up scroll0,-40 up ", mLog.toString());
	}

	@Test
	public void pinchReportsFactorAndMiddle() {
		final float[] seen = new float[3];
		ScaleGestureDetector d = new ScaleGestureDetector(RuntimeEnvironment.getApplication(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					public boolean onScale(ScaleGestureDetector det, float middleX, float middleY) {
						seen[0] = det.getScaleFactor();
						seen[1] = middleX;
						seen[2] = middleY;
						return true;
					}
				});
		// Pointer index 1 is shifted into the action as a second finger going down. The fingers
		// start at x 100 and 140, a span of 40.
		d.onTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 140));
		d.onTouchEvent(two(MotionEvent.ACTION_MOVE, 80, 160));
		// After the move, the span is 160−80 = 80, so the factor is 80/40 = 2. The middle is
		// ((80+160)/2, 100) = (120, 100).
		assertEquals(2F, seen[0], 0.001F);
		assertEquals(120F, seen[1], 0.001F);
		assertEquals(100F, seen[2], 0.001F);
	}

	/** Two fingers at (x1,100) and (x2,100). */
	private static MotionEvent two(int action, float x1, float x2) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = { x1, x2 };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Both times are 0, pointerCount is 2, and x/y precision are 1; meta state, buttons,
		// device, edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
