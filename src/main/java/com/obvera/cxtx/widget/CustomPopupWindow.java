package com.obvera.cxtx.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvera.cxtx.R;

/**
 * A pop-up window shown at an anchor view; a touch outside it or the back key closes it.
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected final PopupWindow window;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		// A background is what lets a touch outside the window close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		// Focus lets the window receive the back key, which closes it.
		window.setFocusable(true);
		// Closing on an outside touch works together with the background set above.
		window.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		window.setContentView(root);
	}

	/** Shows the window below the anchor, moved by the offsets. */
	public void showDropDown(int xOffset, int yOffset) {
		// The style is set on each show, before showAsDropDown, because it applies to the next
		// showing.
		window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		window.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void dismiss() {
		window.dismiss();
	}
}
