/*
 * Shows every row of a BaseAdapter as a direct child of this LinearLayout, optionally with a
 * divider image between rows, and reports row taps to an OnListViewItemClick by adapter position.
 * Rows are built only inside setAdapter, so later changes to the adapter's data appear only after
 * setAdapter is called again.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;

public class LinearLayoutForListView extends LinearLayout {

    private BaseAdapter mAdapter;
    private Context mContext;
    private boolean mShowDivider = true;

    public interface OnListViewItemClick {
        public void onItemClick(int position);
    };

    private OnListViewItemClick mItemClickListener = null;

    public LinearLayoutForListView(Context context) {
        super(context);
        mContext = context;
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BaseAdapter getAdpater() {
        return mAdapter;
    }

    public void setAdapter(BaseAdapter adpater) {
        mAdapter = adpater;
        bindLinearLayout();
    }

    // 设置adapater的时候可以设置是否显示分割线
    public void setAdapter(BaseAdapter adpater, boolean bShowDivider) {
        mAdapter = adpater;
        mShowDivider = bShowDivider;
        bindLinearLayout();
    }

    /**
     * Rebuilds from scratch: it drops the old children, then asks the adapter for each row with no
     * convertView and no parent, so every row is newly created. With 3 rows and dividers on, the
     * children are row, divider, row, divider, row, which is 5 views, so a child index is not a
     * row position. mAdapter must be non-null here.
     */
    private void bindLinearLayout() {
        this.removeAllViews();
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View v = mAdapter.getView(i, null, null);
            // Each listener captures i, so clicks report the adapter position regardless of how
            // many dividers come before the row.
            v.setOnClickListener(new MyListViewOnClick(i));
            addView(v);

            // 自己控制分割线的显示
            if (mShowDivider && i != count - 1) {
                // Added only between rows, since the check skips the last row.
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                imageView.setBackgroundResource(R.drawable.coupon_list_divider);
               
                addView(imageView);
            }
        }

    }

    public OnListViewItemClick getOnclickListner() {
        return mItemClickListener;
    }

    public void setOnclickLinstener(final OnListViewItemClick onClickListener) {
        // The listener is read at click time, so it can be set before or after setAdapter.
        this.mItemClickListener = onClickListener;
    }

    public class MyListViewOnClick implements View.OnClickListener {
        public int item = 0;

        public MyListViewOnClick(int item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (null != mItemClickListener) {
                mItemClickListener.onItemClick(item);
            }
        }

    }

}
