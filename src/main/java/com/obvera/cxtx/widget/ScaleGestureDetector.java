package com.obvera.cxtx.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a pinch of two fingers, like android.view.ScaleGestureDetector; onScale is also given
 * the point midway between the fingers.
 */
public class ScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector detector, float middleX, float middleY);

		boolean onScaleBegin(ScaleGestureDetector detector);

		void onScaleEnd(ScaleGestureDetector detector);
	}

	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector, float middleX, float middleY) {
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private final OnScaleGestureListener mListener;
	private boolean mInProgress;
	private float mPrevSpan;
	private float mCurrSpan;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the first second finger starts a gesture. A span of 0 never begins one, so
			// getScaleFactor cannot divide by zero.
			if (!mInProgress && event.getPointerCount() >= 2) {
				mPrevSpan = span(event);
				mCurrSpan = mPrevSpan;
				if (mPrevSpan > 0) {
					// When onScaleBegin returns false, moves are ignored until the next finger
					// goes down.
					mInProgress = mListener.onScaleBegin(this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress && event.getPointerCount() >= 2) {
				mCurrSpan = span(event);
				float middleX = (event.getX(0) + event.getX(1)) / 2F;
				float middleY = (event.getY(0) + event.getY(1)) / 2F;
				// The factor is taken from the last span the listener accepted.
				if (mListener.onScale(this, middleX, middleY)) {
					mPrevSpan = mCurrSpan;
				}
			}
			break;
		// Any finger lifting ends the gesture, even with two still down.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mInProgress) {
				mListener.onScaleEnd(this);
				mInProgress = false;
			}
			break;
		}
		return true;
	}

	/**
	 * Uses pointer indexes 0 and 1 only.
	 */
	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** The span between the fingers now over the span at the last accepted onScale (or the start). */
	public float getScaleFactor() {
		// Span 100 at the start and 150 now give 1.5; after onScale accepts 150, a span of 120
		// gives 0.8.
		return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1F;
	}

	public boolean isInProgress() {
		return mInProgress;
	}
}
