/*
 * Lists ActivityInfo entries in adapter_member_activity_list_item rows, each showing a bundled
 * icon picked by the activity's type and its title. Rows are reused when offered, but their image
 * and text views are found again on every bind.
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
import com.obvera.cxtx.unit.ActivityInfo;

import java.util.List;

public class MemberActivityListAdapter extends BaseAdapter{

	private List<ActivityInfo> mActivityList;
	private LayoutInflater mInflater;
	private Context mContext;

	public MemberActivityListAdapter(Context context, List<ActivityInfo> activityList){
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivityList = activityList;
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
		final ActivityInfo activityItem = mActivityList.get(position);
		// Inflation happens only when no row is offered for reuse; either way the same view is
		// rebound below.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_member_activity_list_item, null);
		}
		
		ImageView image = (ImageView)convertView.findViewById(R.id.member_activity_image);
		TextView title = (TextView)convertView.findViewById(R.id.member_activity_title);
		// Types 1 to 4 each map to their own drawable. Any other type sets no image, so a reused
		// row keeps the icon it last displayed.
		switch(activityItem.type){
		case	1:
			image.setImageResource(R.drawable.member_activity_1);
			break;
		case	2:
			image.setImageResource(R.drawable.member_activity_2);
			break;
		case	3:
			image.setImageResource(R.drawable.member_activity_3);
			break;
		case	4:
			image.setImageResource(R.drawable.member_activity_4);
			break;
		}
		// The title is written on every bind, replacing whatever text a recycled row carried.
		title.setText(activityItem.title);
		
		return convertView;
	}

}
