/*
 * Binds Promotion entries into adapter_promotion_item rows, picking a bundled icon from the
 * promotion's type and showing its title and description. A ViewHolder kept as the row tag holds
 * the three child views after the first inflation.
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
import com.obvera.cxtx.unit.Promotion;

import java.util.List;

public class PromotionAdapter extends BaseAdapter{

	private List<Promotion> mActivityList;
	private LayoutInflater mInflater;
	private Context mContext;

	public PromotionAdapter(Context context ,List<Promotion> promotionList){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivityList = promotionList;
	}
	@Override
	public int getCount() {
		return mActivityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mActivityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Promotion activity = mActivityList.get(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_promotion_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView)convertView.findViewById(R.id.shop_icon);
			holder.titleView = (TextView)convertView.findViewById(R.id.store_title);
			holder.subTitleView = (TextView)convertView.findViewById(R.id.store_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Types 1, 2 and 3 select shop_activity_1, _2 and _3. Any other value sets no icon,
		// leaving whatever a recycled row showed.
		switch(Integer.valueOf(activity.type)){
		case	1:
			holder.iconView.setImageResource(R.drawable.shop_activity_1);
			break;
		case	2:
			holder.iconView.setImageResource(R.drawable.shop_activity_2);
			break;
		case	3:
			holder.iconView.setImageResource(R.drawable.shop_activity_3);
			break;
		}
		
		
		// Title and description are written on every bind, replacing the previous row's text.
		holder.titleView.setText(activity.title);
		holder.subTitleView.setText(activity.description);
		return convertView;
	}
	
	/**
	 * hashCode adds the three views' hash codes, so it relies on all of them being set.
	 */
	static final class ViewHolder{
		public ImageView iconView = null;
		public TextView titleView = null;
		public TextView subTitleView = null;
		@Override
		public int hashCode() {
			return iconView.hashCode() + titleView.hashCode() + subTitleView.hashCode();
		}
		
	}

}
