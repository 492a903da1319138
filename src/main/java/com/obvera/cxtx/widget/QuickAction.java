/*
 * Builds the popup's content once and appends one inflated row for each addActionItem call. show
 * measures that content and places it inside the window's visible frame next to the anchor's
 * screen rectangle. It then caps the window height, shows one of the two arrows and moves it under
 * the anchor. It picks an animation style from where the arrow falls, then shows the window at the
 * computed screen point.
 */
package com.obvera.cxtx.widget;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvera.cxtx.R;

/**
 * A menu of ActionItems (layout popup, one layout action_item each) that pops up at its anchor:
 * below it, aligned to its right end, when there is room, else above it. The arrow points at the
 * right end of the anchor.
 */
public class QuickAction extends CustomPopupWindow {
	private final LayoutInflater mInflater;
	private final View mRoot;
	private final ViewGroup mTrack;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;

	public QuickAction(View anchor) {
		super(anchor);
		mInflater = LayoutInflater.from(anchor.getContext());
		mRoot = mInflater.inflate(R.layout.popup, null);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		setContentView(mRoot);
	}

	public void addActionItem(ActionItem action) {
		View item = mInflater.inflate(R.layout.action_item, mTrack, false);
		ImageView icon = (ImageView) item.findViewById(R.id.icon);
		TextView title = (TextView) item.findViewById(R.id.title);
		if (action.mIcon != null) {
			icon.setImageDrawable(action.mIcon);
		} else {
			// Without an icon the image is hidden, so the title takes the row alone.
			icon.setVisibility(View.GONE);
		}
		title.setText(action.mTitle);
		item.setOnClickListener(action.mListener);
		mTrack.addView(item);
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		// An empty visible frame falls back to the full display size.
		if (frame.isEmpty()) {
			frame.set(0, 0, anchor.getResources().getDisplayMetrics().widthPixels,
					anchor.getResources().getDisplayMetrics().heightPixels);
		}

		// Measuring unconstrained gives the content's natural size, which the placement below
		// needs.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		// The popup's right edge lines up with the anchor's right edge, clamped at the frame's
		// left, e.g. anchor right 700 and width 300 give x 400.
		int x = Math.max(frame.left, anchorRect.right - rootWidth);
		// e.g. frame 0 to 1000, anchor 750 to 800, content 300: 200 px below is too little and
		// less than 750 above, so it goes above with y = 450 and height 300.
		boolean below = frame.bottom - anchorRect.bottom >= rootHeight
				|| frame.bottom - anchorRect.bottom >= anchorRect.top - frame.top;
		int y;
		if (below) {
			y = anchorRect.bottom;
			// The height is capped at the room available, so the window does not run past the
			// frame.
			window.setHeight(Math.min(rootHeight, frame.bottom - anchorRect.bottom));
		} else {
			y = Math.max(frame.top, anchorRect.top - rootHeight);
			window.setHeight(Math.min(rootHeight, anchorRect.top - frame.top));
		}

		// The arrow points at the middle of a square at the right end of the anchor.
		int arrowX = anchorRect.right - anchor.getHeight() / 2 - x;
		ImageView arrow = below ? mArrowUp : mArrowDown;
		(below ? mArrowDown : mArrowUp).setVisibility(View.INVISIBLE);
		arrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// The margin is clamped so the arrow stays inside the popup's width.
		lp.leftMargin = Math.max(0, Math.min(rootWidth - arrow.getMeasuredWidth(),
				arrowX - arrow.getMeasuredWidth() / 2));
		arrow.setLayoutParams(lp);

		// e.g. width 300 and arrowX 60 is under 75, so the Left style is used.
		if (arrowX < rootWidth / 4) {
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
		} else if (arrowX > rootWidth * 3 / 4) {
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
		} else {
			window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
