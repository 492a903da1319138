/*
 * Turns raw touch events into gestures using state fields plus two delayed handler messages. A
 * down schedules LONG_PRESS and, when a double-tap listener exists, TAP. Moving beyond the touch
 * slop removes both and starts reporting scrolls. The up reports onUp and settles any tap: either
 * confirmed now or left to the pending TAP message. A second down soon after and near the first,
 * while TAP is still pending, becomes a double tap instead. onTouchEvent and the message callback
 * share these fields, so they must run on the handler's looper thread.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects scrolls, long presses, confirmed single taps and double taps from the touch events of
 * one finger, like android.view.GestureDetector, and also reports every lifted finger (onUp).
 */
public class GestureDetector {

	/**
	 * Receives scrolls, long presses and every lifted finger.
	 */
	public interface OnGestureListener {
		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void onLongPress(MotionEvent e);

		boolean onUp(MotionEvent e);
	}

	/**
	 * Only used when the listener passed in also implements this interface.
	 */
	public interface OnDoubleTapListener {
		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);
	}

	/**
	 * No-op adapter implementing both interfaces, so a subclass can override only the callbacks it
	 * needs and still get tap events.
	 */
	public static class SimpleOnGestureListener implements OnGestureListener, OnDoubleTapListener {
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onUp(MotionEvent e) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Delayed message codes: LONG_PRESS fires a long press and TAP confirms a single tap once no
	 * second tap came.
	 */
	private static final int LONG_PRESS = 1;
	private static final int TAP = 2;

	private final OnGestureListener mListener;
	private final OnDoubleTapListener mDoubleTapListener;
	private final Handler mHandler;
	/**
	 * When true, a second finger cancels the current gesture.
	 */
	private final boolean mIgnoreMultitouch;
	/**
	 * Stored squared so they compare directly with squared distances without a square root.
	 */
	private final int mTouchSlopSquare;
	private final int mDoubleTapSlopSquare;

	/**
	 * Private copies made with obtain and recycled when replaced.
	 */
	private MotionEvent mCurrentDownEvent;
	private MotionEvent mPreviousUpEvent;
	private float mLastX;
	private float mLastY;
	private boolean mStillDown;
	private boolean mInLongPress;
	/**
	 * True from a down until the finger moves beyond the touch slop; once false, a tap cannot be
	 * confirmed for that touch.
	 */
	private boolean mAlwaysInTapRegion;
	private boolean mIsDoubleTapping;
	/**
	 * Set when the TAP timeout fires while the finger is still down, so the up confirms the tap.
	 */
	private boolean mDeferConfirmSingleTap;

	public GestureDetector(Context context, OnGestureListener listener, Handler handler,
			boolean ignoreMultitouch) {
		mListener = listener;
		// Double taps and confirmed single taps are reported only when the listener implements
		// OnDoubleTapListener.
		mDoubleTapListener = listener instanceof OnDoubleTapListener ? (OnDoubleTapListener) listener : null;
		mIgnoreMultitouch = ignoreMultitouch;
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlopSquare = conf.getScaledTouchSlop() * conf.getScaledTouchSlop();
		mDoubleTapSlopSquare = conf.getScaledDoubleTapSlop() * conf.getScaledDoubleTapSlop();
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case LONG_PRESS:
					// A long press drops any pending tap, so it is never also confirmed as a
					// single tap.
					mHandler.removeMessages(TAP);
					mDeferConfirmSingleTap = false;
					mInLongPress = true;
					mListener.onLongPress(mCurrentDownEvent);
					break;
				case TAP:
					// Still down: the tap is confirmed when the finger is lifted.
					if (mStillDown) {
						mDeferConfirmSingleTap = true;
					} else if (mDoubleTapListener != null) {
						mDoubleTapListener.onSingleTapConfirmed(mCurrentDownEvent);
					}
					break;
				}
				return true;
			}
		};
		// A passed handler only lends its looper; messages go to this callback, never to that
		// handler's own handleMessage.
		mHandler = handler != null ? new Handler(handler.getLooper(), callback)
				: new Handler(context.getMainLooper(), callback);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();
		boolean handled = false;

		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mIgnoreMultitouch) {
				cancel();
			}
			break;

		case MotionEvent.ACTION_DOWN:
			if (mDoubleTapListener != null) {
				// A pending TAP means the previous tap's double-tap window is still open.
				boolean hadTap = mHandler.hasMessages(TAP);
				mHandler.removeMessages(TAP);
				if (hadTap && mCurrentDownEvent != null && mPreviousUpEvent != null
						&& isDoubleTap(mCurrentDownEvent, mPreviousUpEvent, ev)) {
					mIsDoubleTapping = true;
					handled |= mDoubleTapListener.onDoubleTap(mCurrentDownEvent);
				} else {
					// No double tap: if no second down arrives within the timeout, TAP fires and
					// confirms the single tap.
					mHandler.sendEmptyMessageDelayed(TAP, ViewConfiguration.getDoubleTapTimeout());
				}
			}
			mLastX = x;
			mLastY = y;
			// The old down copy is recycled before being replaced, so only one copy is held.
			if (mCurrentDownEvent != null) {
				mCurrentDownEvent.recycle();
			}
			mCurrentDownEvent = MotionEvent.obtain(ev);
			mAlwaysInTapRegion = true;
			mStillDown = true;
			mInLongPress = false;
			mDeferConfirmSingleTap = false;
			mHandler.removeMessages(LONG_PRESS);
			// An absolute uptime: down time plus tap timeout plus long-press timeout.
			mHandler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime()
					+ ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves are ignored during a long press or a double tap, or before any down.
			if (mInLongPress || mIsDoubleTapping || mCurrentDownEvent == null) {
				break;
			}
			// Distances are previous minus current, so a finger moving right gives a negative
			// distanceX.
			float scrollX = mLastX - x;
			float scrollY = mLastY - y;
			if (mAlwaysInTapRegion) {
				// Slop is measured from the down point in whole pixels; with a slop of 8 (square
				// 64), dx 6 and dy 6 give 72, so scrolling starts.
				int dx = (int) (x - mCurrentDownEvent.getX());
				int dy = (int) (y - mCurrentDownEvent.getY());
				if (dx * dx + dy * dy > mTouchSlopSquare) {
					// The first scroll covers the whole distance from the down point, since mLastX
					// and mLastY still hold it.
					handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
					mLastX = x;
					mLastY = y;
					mAlwaysInTapRegion = false;
					mHandler.removeMessages(TAP);
					mHandler.removeMessages(LONG_PRESS);
				}
			} else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
				handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
				mLastX = x;
				mLastY = y;
			}
			break;

		case MotionEvent.ACTION_UP:
			mStillDown = false;
			// onUp is reported for every up, before any tap handling.
			handled = mListener.onUp(ev);
			if (mIsDoubleTapping) {
				mIsDoubleTapping = false;
			} else if (mInLongPress) {
				mHandler.removeMessages(TAP);
				mInLongPress = false;
			} else if (mAlwaysInTapRegion && mDeferConfirmSingleTap && mDoubleTapListener != null) {
				handled |= mDoubleTapListener.onSingleTapConfirmed(mCurrentDownEvent);
			} else if (!mAlwaysInTapRegion) {
				mHandler.removeMessages(TAP);
			}
			if (mPreviousUpEvent != null) {
				mPreviousUpEvent.recycle();
			}
			// Kept for isDoubleTap on the next down.
			mPreviousUpEvent = MotionEvent.obtain(ev);
			mDeferConfirmSingleTap = false;
			mHandler.removeMessages(LONG_PRESS);
			break;

		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}
		return handled;
	}

	/**
	 * The saved down and up copies are kept; the next down replaces the down copy.
	 */
	private void cancel() {
		mHandler.removeMessages(LONG_PRESS);
		mHandler.removeMessages(TAP);
		mIsDoubleTapping = false;
		mStillDown = false;
		mAlwaysInTapRegion = false;
		mDeferConfirmSingleTap = false;
		mInLongPress = false;
	}

	private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
		// Still the first touch's flag, since ACTION_DOWN checks this before resetting it.
		if (!mAlwaysInTapRegion) {
			return false;
		}
		// For example, with a 300 ms timeout, a second down 350 ms after the first up is no double
		// tap.
		if (secondDown.getEventTime() - firstUp.getEventTime() > ViewConfiguration.getDoubleTapTimeout()) {
			return false;
		}
		int dx = (int) firstDown.getX() - (int) secondDown.getX();
		int dy = (int) firstDown.getY() - (int) secondDown.getY();
		// Strictly less than the slop, so a distance exactly at the slop fails.
		return dx * dx + dy * dy < mDoubleTapSlopSquare;
	}
}
