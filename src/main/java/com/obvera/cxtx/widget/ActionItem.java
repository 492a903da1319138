package com.obvera.cxtx.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: an icon, a title and what a click on it does.
 */
public class ActionItem {
	/**
	 * The setters only store values, and every field is null until its setter runs. The fields are
	 * package-private, so classes of this package read them directly.
	 */
	String mTitle;
	Drawable mIcon;
	View.OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
}
