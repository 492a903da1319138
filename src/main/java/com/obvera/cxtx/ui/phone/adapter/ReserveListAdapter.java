/*
 * Shows ReserveItem bookings in adapter_reservelist_item rows. Each row has an icon chosen by
 * booking type, a status label and color chosen by status, and the type name, shop name and phone
 * number as plain text. Rows are recycled through convertView, but the five child views are looked
 * up again on every bind.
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
import com.obvera.cxtx.unit.ReserveItem;

import java.util.List;

public class ReserveListAdapter extends BaseAdapter{

	private List<ReserveItem> mReserveList;
	private LayoutInflater mInflater;
	private Context mContext;

	public ReserveListAdapter(Context context, List<ReserveItem> reserveList){
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mReserveList = reserveList;
	}
	@Override
	public int getCount() {
		return mReserveList.size();
	}
	@Override
	public Object getItem(int position) {
		return mReserveList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReserveItem reserveItem = mReserveList.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_reservelist_item, null);
		}
		ImageView status_image = (ImageView)convertView.findViewById(R.id.reserve_status_image);
		TextView status = (TextView)convertView.findViewById(R.id.reserve_status);
		TextView type = (TextView)convertView.findViewById(R.id.reserve_type);
		TextView name = (TextView)convertView.findViewById(R.id.reserve_shop_name);
		TextView tel = (TextView)convertView.findViewById(R.id.reserve_shop_tel);
		
		// Case order has no effect, since type 6 listed before 3 still maps to one drawable. Types
		// outside 1 to 6 set no icon, so a reused row keeps its previous one.
		switch(reserveItem.type){
		case 1:
			status_image.setImageResource(R.drawable.reserve_newcar);
			break;
		case 2:
			status_image.setImageResource(R.drawable.reserve_attachment);
			break;
		case 6:
			status_image.setImageResource(R.drawable.reserve_buy_shop);
			break;
		case 3:
			status_image.setImageResource(R.drawable.reserve_oldcar);
			break;
		case 4:
			status_image.setImageResource(R.drawable.reserve_service);
			break;
		case 5:
			status_image.setImageResource(R.drawable.reserve_cheguansuo);
			break;
		}
		
		// Status 1, 2 and 3 each pair a string with its own color resource. setText receives the
		// resource id and resolves it, while the color is read through mContext's resources. Other
		// status values change neither text nor color.
		switch(reserveItem.status){
		case 1:
			status.setText(R.string.reservelist_status_ongoing);
			status.setTextColor(mContext.getResources().getColor(R.color.reserve_status_ongoing));
			break;
		case 2:
			status.setText(R.string.reservelist_status_success);
			status.setTextColor(mContext.getResources().getColor(R.color.reserve_status_finish));
			break;
		case 3:
			status.setText(R.string.reservelist_status_cancel);
			status.setTextColor(mContext.getResources().getColor(R.color.reserve_status_cancel));
			break;
		}
		
		// These three fields are written on every bind, so recycled rows never show stale type,
		// shop or phone text.
		type.setText(reserveItem.type_name);
		name.setText(reserveItem.shop_name);
		tel.setText(reserveItem.tel);
		
		return convertView;
	}

}
