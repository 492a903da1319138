/*
 * Draws a row of page-indicator dots, one ImageView per point, all using the normal drawable
 * except the one at the current position. setPointCount only stores the count, and the row is
 * rebuilt only in setCurPoint, so the count must be set first and setCurPoint called for the dots
 * to appear.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;

import java.util.ArrayList;
import java.util.List;

public class RollingPoint extends LinearLayout {
    private final static String TAG = "RollingPoint";
    private Context mContext;
    private List<View> mViewQueu = new ArrayList<View>();
    private int mPointCount;
    private Drawable mNormalPoint;
    private Drawable mSelectedPoint;
    private int mCurPoint;

    public RollingPoint(Context context) {
        super(context);
        mContext = context;
        loadImageResource();
    }

    public RollingPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        loadImageResource();
    }

    private void loadImageResource() {
        mNormalPoint = mContext.getResources().getDrawable(R.drawable.white_point);
        mSelectedPoint = mContext.getResources().getDrawable(R.drawable.red_point);
    }

    public void setPointCount(int count) {
        mPointCount = count;
    }

    public void setCurPoint(int pos) {
        mCurPoint = pos;
        constructView();
    }

    /**
     * Rebuilds every dot on each call instead of changing only the two affected dots, and
     * mViewQueu keeps the dots in position order for the lookup below.
     */
    private void constructView() {
        removeAllViews();
        mViewQueu.clear();

        for (int i = 0; i < mPointCount; i++) {
            ImageView imageView = new ImageView(mContext);
            // The 10 px left padding puts space between neighbouring dots.
            imageView.setPadding(10, 0, 0, 0);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            imageView.setImageDrawable(mNormalPoint);
            addView(imageView);
            mViewQueu.add(imageView);
        }

        // An out-of-range position, such as -1 or one equal to the count, leaves all dots normal
        // instead of throwing.
        if (mCurPoint >= 0 && mCurPoint < mPointCount) {
            ImageView imageView = (ImageView) mViewQueu.get(mCurPoint);
            imageView.setImageDrawable(mSelectedPoint);
        }

        requestLayout();
    }
}
