/*
 * Binds CouponItem records to coupon rows with a type icon, shop name, description, valid date and
 * an id field, reusing convertView when the list supplies one. Every text field is set on each
 * call, so recycled rows show only the current item's text.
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
import com.obvera.cxtx.unit.CouponItem;

import java.util.List;

public class CouponListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<CouponItem> mCouponList;

    public CouponListAdapter(Context context, List<CouponItem> list) {
        mContext = context;
        mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mCouponList = list;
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
        CouponItem couponItem = mCouponList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_coupon_list_item, null);
        }

        ImageView type = (ImageView) convertView.findViewById(R.id.coupon_type_image);
        TextView shopName = (TextView) convertView.findViewById(R.id.shop_name);
        TextView descriptin = (TextView) convertView.findViewById(R.id.coupon_desciption);
        TextView validDate = (TextView) convertView.findViewById(R.id.coupon_valid_date);
        TextView id = (TextView) convertView.findViewById(R.id.coupon_discount_id);

        
        // Types 1 to 3 each set an icon; any other type sets none, so a recycled view keeps the
        // icon of the row that used it before.
        switch (couponItem.discount_type) {
        case 1:
            type.setImageResource(R.drawable.coupon_type_zhe);
            break;
            
        case 2:
            type.setImageResource(R.drawable.coupon_type_di);
            break;

        case 3:
            type.setImageResource(R.drawable.coupon_type_te);
            break;
        }
        
        
        shopName.setText(couponItem.shop_name);
        descriptin.setText(couponItem.description);
        validDate.setText(couponItem.valid_date);
        id.setText(couponItem.typeIdex);
        return convertView;
    }

}
