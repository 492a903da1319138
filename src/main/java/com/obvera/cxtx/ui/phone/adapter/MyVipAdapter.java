/*
 * Shows a plain String array as single-TextView rows from adapter_vip_item, with the array length
 * as row count and the array index as item id.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvera.cxtx.R;

public class MyVipAdapter extends BaseAdapter{

	private String mVipList[];
	private LayoutInflater mInflater;
	private Context mContext;
	public MyVipAdapter(Context context ,String vipList[]){
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVipList = vipList;
	}
	@Override
	public int getCount() {
		return mVipList.length;
	}
	@Override
	public Object getItem(int position) {
		return mVipList[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String vip = mVipList[position];
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_vip_item, null);
		}
		TextView name = (TextView)convertView.findViewById(R.id.vip_list_item);
		// A null entry leaves the TextView untouched, so a recycled row keeps the text of the
		// entry it showed before.
		if(vip!= null){
			name.setText(vip);
		}
		return convertView;
	}

}
