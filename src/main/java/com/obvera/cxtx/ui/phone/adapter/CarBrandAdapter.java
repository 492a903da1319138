/*
 * Shows brand key/value pairs in the city list row layout, with a key header above the first row
 * of each run of equal keys. Headers depend on the list being grouped by key, since equal keys
 * that are not adjacent each get a header. ViewHolder keeps both TextViews in the recycled view's
 * tag so findViewById runs only on inflate.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.unit.CarBrand;

import java.util.List;

public class CarBrandAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<CarBrand.KeyValue> mBrandList;

    public CarBrandAdapter(Context context, List<CarBrand.KeyValue> brandList) {
        mContext = context;
        mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mBrandList = brandList;
    }

    @Override
    public int getCount() {
        return mBrandList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBrandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        TextView alpha;

        TextView cnName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.city_list_item, null);
            holder = new ViewHolder();
            holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
            holder.cnName = (TextView) convertView.findViewById(R.id.cn_city_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CarBrand.KeyValue keyValue = mBrandList.get(position);
        // Compares with the previous item only: for keys A, A, B the header shows at positions 0
        // and 2 and is hidden at 1. Both branches set visibility because a recycled view keeps its
        // earlier state.
        if (position == 0 || (position > 0 && !mBrandList.get(position - 1).key.equals(keyValue.key))) {
            holder.alpha.setVisibility(TextView.VISIBLE);
            holder.alpha.setText(keyValue.key);
        } else {
            holder.alpha.setVisibility(TextView.GONE);
        }

        holder.cnName.setText(keyValue.value);
        return convertView;
    }

}
