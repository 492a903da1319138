/*
 * Draws a fixed column of 27 index labels and turns the finger's vertical position into an index
 * into that column. dispatchTouchEvent stores the index in mChoose, tells the listener and
 * invalidates. onDraw then highlights that label and shades the bar. Lifting or cancelling the
 * touch sets mChoose back to -1, which removes both.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvera.cxtx.R;

/**
 * The vertical index bar "#", "A" to "Z". Touching it, or moving the finger along it, reports the
 * letter under the finger each time that letter changes.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index into LETTERS of the label under the finger, or -1 while the bar is not touched; onDraw
	 * tests for -1 to skip the shade and the highlight.
	 */
	private int mChoose = -1;

	public MyLetterListView(Context context) {
		super(context);
		init();
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getResources().getDimension(R.dimen.letter_bar_font_size));
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		mListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose >= 0) {
			// A shade behind the bar while it is touched.
			canvas.drawColor(0x40000000);
		}
		// Each label gets an equal slice of the height, e.g. a 540 px bar gives 20 px per label.
		float itemHeight = getHeight() / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(getResources().getColor(
					i == mChoose ? R.color.letter_bar_text_focus : R.color.letter_bar_text_color));
			// The baseline is the bottom of slot i raised by half the space the text leaves free,
			// e.g. itemHeight 20 and text size 14 put "#" at 20 - 3 = 17.
			canvas.drawText(LETTERS[i], getWidth() / 2F, itemHeight * (i + 1) - (itemHeight - mPaint.getTextSize()) / 2F,
					mPaint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// e.g. height 540 and y 100 give 100 / 540 * 27 = 5.0, so "E"; the cast truncates toward
		// zero, so a finger just above the top still maps to index 0.
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The range check ignores a finger dragged past either end, and the c != mChoose test
			// makes the listener fire only when the label changes, not on every move.
			if (c != mChoose && c >= 0 && c < LETTERS.length) {
				mChoose = c;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[c]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			break;
		}
		// Every event is consumed, so the view keeps receiving the whole gesture even while the
		// finger is off the labels.
		return true;
	}
}
