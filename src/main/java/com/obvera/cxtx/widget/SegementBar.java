/*
 * Builds a segmented control of up to three equal-width buttons: left, middle and right. The
 * attribute-set constructor reads colours, text size, labels, background drawables and the tab
 * count, each with a default resource, then creates the buttons. A click stores the button's index
 * (0 left, 1 middle, 2 right), restyles all three through onSelected, then tells the
 * SegmentOnClickListener. onSelected needs the buttons, and only the attribute-set constructor
 * creates them, so the one-argument constructor leaves setDefaultSelected without buttons to
 * style.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;

public class SegementBar extends LinearLayout {
    
    private final static String TAG = "SegementBar";
    /**
     * These fixed ids let the single shared click listener tell the three buttons apart.
     */
    private final static int VIEW_ID_LEFT = 111;
    private final static int VIEW_ID_RIGHT = 222;
    private final static int VIEW_ID_MIDDLE = 333;
    private SegmentOnClickListener mListener;
    /**
     * Index of the focused segment: 0 left, 1 middle, 2 right.
     */
    private int mSelected = 0;
    private int mTabNum = 2;
    
    
    
    private Context mContext;
    private Button mLeftButton;
    private Button mMiddleButton;
    private Button mRightButton;
    private int mTextNormalColor; 
    private int mTextFocusColor;
    private int mTextSize;
    private int mLeftFocusBg;
    private int mLeftNormalBg;
    private int mRightFocusBg;
    private int mRightNormalBg;
    private int mMiddleFocusBg;
    private int mMiddleNormalBg;
    
    private int mLeftText;
    private int mRightText;
    private int mMiddleText;

    public SegementBar(Context context) {
        super(context);
        mContext = context;
    }
    
    public SegementBar(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        // Attributes are read by raw index, so the order of the styleable must match: 0 to 5 are
        // backgrounds, 6 and 7 text colours, 8 text size, 9 to 11 labels, and 12 the tab count.
        // getResourceId returns the given default when an attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.segement_bar);
        mTextNormalColor = a.getResourceId(6, R.color.segement_bar_text_normal);
        mTextFocusColor = a.getResourceId(7, R.color.segement_bar_text_focus);
        // Holds a dimension resource id, not a size, and constructView turns it into pixels.
        mTextSize = a.getResourceId(8, R.dimen.segement_bar_text_size);
        mLeftText = a.getResourceId(9, R.string.segment_left);
        mRightText = a.getResourceId(11, R.string.segment_right);
        mMiddleText = a.getResourceId(10, R.string.segment_middle);
        mLeftFocusBg = a.getResourceId(0, R.drawable.left_focus);
        mLeftNormalBg = a.getResourceId(1, R.drawable.left_normal);
        mRightFocusBg = a.getResourceId(5, R.drawable.right_focus);
        mRightNormalBg = a.getResourceId(4, R.drawable.right_normal);
        mMiddleFocusBg = a.getResourceId(2, R.drawable.middle_focus);
        mMiddleNormalBg = a.getResourceId(3, R.drawable.middle_normal);
        // The tab count defaults to 3. Any value other than 3 hides the middle button.
        mTabNum = a.getInt(12, 3);
        constructView();
    }
    
    public void setOnSegmentClickListener(SegmentOnClickListener listener) {
        mListener = listener;
    }
    
    /**
     * Restyles the buttons without calling the listener, and the value is not range-checked.
     */
    public void setDefaultSelected(int selected) {
        mSelected = selected;
        onSelected();
    }
    
    public int getSelected() {
        return mSelected;
    }
    
    /**
     * Any id other than left or middle counts as right, so in a two-tab bar the right button still
     * reports 2 and index 1 is never produced.
     */
    private OnClickListener mButtonClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == VIEW_ID_LEFT) {
                mSelected = 0;
                onSelected();
                if (mListener != null) {
                    mListener.onSegmentClickListener(v, 0);
                }
            } else if (v.getId() == VIEW_ID_MIDDLE) {
                mSelected = 1;
                onSelected();
                if (mListener != null) {
                    mListener.onSegmentClickListener(v, 1);
                }
            } else {
                mSelected = 2;
                onSelected();
                if (mListener != null) {
                    mListener.onSegmentClickListener(v, 2);
                }
            }
        }
    };
    
    /**
     * Buttons are added left, middle, right, each with weight 1, so the visible ones share the
     * width equally, and a GONE middle button takes no space. The left button starts with its
     * focus background, but text colours stay at the Button default until onSelected runs.
     */
    private void constructView() {
        removeAllViews();
        mLeftButton = new Button(mContext);
        mLeftButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        mLeftButton.setBackgroundDrawable(mContext.getResources().getDrawable(mLeftFocusBg));
        mLeftButton.setGravity(Gravity.CENTER);
        
        mLeftButton.setId(VIEW_ID_LEFT);
        // Uses pixel units because getDimension already returns pixels, so passing sp here would
        // scale the size twice.
        mLeftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mTextSize));
        mLeftButton.setText(mContext.getString(mLeftText));
        mLeftButton.setOnClickListener(mButtonClickListener);
        addView(mLeftButton);
        
        mMiddleButton = new Button(mContext);
        mMiddleButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        mMiddleButton.setBackgroundDrawable(mContext.getResources().getDrawable(mMiddleNormalBg));
        mMiddleButton.setGravity(Gravity.CENTER);
        
        mMiddleButton.setId(VIEW_ID_MIDDLE);
        mMiddleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mTextSize));
        mMiddleButton.setText(mContext.getString(mMiddleText));
        mMiddleButton.setOnClickListener(mButtonClickListener);
        // The middle button is added even when hidden, which keeps the child order and the ids
        // fixed.
        if (mTabNum == 3) {
            mMiddleButton.setVisibility(View.VISIBLE);
        } else {
            mMiddleButton.setVisibility(View.GONE);
        }
        addView(mMiddleButton);
        
        mRightButton = new Button(mContext);
        mRightButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        mRightButton.setBackgroundDrawable(mContext.getResources().getDrawable(mRightNormalBg));
        mRightButton.setGravity(Gravity.CENTER);
        
        mRightButton.setId(VIEW_ID_RIGHT);
        mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(mTextSize));
        mRightButton.setText(mContext.getString(mRightText));
        mRightButton.setOnClickListener(mButtonClickListener);
        addView(mRightButton);
 
        requestLayout();
    }
    
    /**
     * The selected button gets the focus background and colour, and the others get the normal
     * ones. Any value other than 0 or 2, for example 1 or 5, focuses the middle button, so in a
     * two-tab bar a value of 1 leaves both visible buttons normal.
     */
    private void onSelected() {
        if (mSelected == 0) {
            mLeftButton.setBackgroundResource(this.mLeftFocusBg);
            mLeftButton.setTextColor(mContext.getResources().getColor(mTextFocusColor));
            
            mMiddleButton.setBackgroundResource(this.mMiddleNormalBg);
            mMiddleButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));
            
            mRightButton.setBackgroundResource(this.mRightNormalBg);
            mRightButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));            
        } else if (mSelected == 2) {
            mLeftButton.setBackgroundResource(this.mLeftNormalBg);
            mLeftButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));
            
            mMiddleButton.setBackgroundResource(this.mMiddleNormalBg);
            mMiddleButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));
            
            mRightButton.setBackgroundResource(this.mRightFocusBg);
            mRightButton.setTextColor(mContext.getResources().getColor(mTextFocusColor));
        } else {
            mLeftButton.setBackgroundResource(this.mLeftNormalBg);
            mLeftButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));
            
            mRightButton.setBackgroundResource(this.mRightNormalBg);
            mRightButton.setTextColor(mContext.getResources().getColor(mTextNormalColor));
            
            mMiddleButton.setBackgroundResource(this.mMiddleFocusBg);
            mMiddleButton.setTextColor(mContext.getResources().getColor(mTextFocusColor));
        }
    }
}
