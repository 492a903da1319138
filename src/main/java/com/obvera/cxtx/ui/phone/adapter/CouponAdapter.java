/*
 * Binds Discount records to coupon rows showing a type icon, shop name, description and valid
 * date, reusing convertView when the list supplies one. Two constructors differ only in also
 * storing a download-button listener.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.unit.Discount;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<Discount> mCouponList;

    private OnDwonloadButtonClickedListener mListener;

    public CouponAdapter(Context context, List<Discount> list) {
        mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mCouponList = list;
        mContext = context;
    }

    public CouponAdapter(Context context, List<Discount> list, OnDwonloadButtonClickedListener listener) {
        mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mCouponList = list;
        mContext = context;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mCouponList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCouponList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Discount coupon = mCouponList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_couponlist_item, null);
        }
        
        ImageView imageView = (ImageView) convertView.findViewById(R.id.coupon_icon);
        TextView shopView = (TextView) convertView.findViewById(R.id.shop_name);
        TextView titleView = (TextView) convertView.findViewById(R.id.coupon_name);

        TextView dueView = (TextView) convertView.findViewById(R.id.coupon_due);
        // The default is set before the switch, so every row gets an icon, reused views included:
        // types 2 and 3 pick their own drawables and any other type keeps this one.
        int iconResource = R.drawable.coupon_type_zhe;
        switch (coupon.type) {
        case 2:
            iconResource = R.drawable.coupon_type_di;
            break;
            
        case 3:
            iconResource = R.drawable.coupon_type_te;
            break;
        }
        imageView.setImageResource(iconResource);
        shopView.setText(coupon.shop_name);
        titleView.setText(coupon.description);
        // The due field shows the valid date.
        dueView.setText(coupon.valid_date);

        return convertView;
    }
    
    /**
     * Callback an owner can pass to the three-argument constructor; it takes an int id.
     */
    public interface OnDwonloadButtonClickedListener {
        public void onDwonloadButtonCliced(int id);
    }

}
