/*
 * Binds StoreGuide entries into adapter_mallstoreguide_item rows, each showing a floor number with
 * an F suffix, a title and a subtitle. The floor block is tinted with one of five backgrounds
 * chosen by row position. Rows are recycled through convertView, but with no holder the child
 * views are looked up again on each bind.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.unit.StoreGuide;

import java.util.List;

public class MallStoreGuideAdapter extends BaseAdapter{

	private List<StoreGuide> mStoreGuideList;
	private LayoutInflater mInflater;
	public MallStoreGuideAdapter(Context context ,List<StoreGuide> guideList){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStoreGuideList = guideList;
	}
	@Override
	public int getCount() {
		return mStoreGuideList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStoreGuideList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StoreGuide guide = mStoreGuideList.get(position);
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_mallstoreguide_item, null);
		} 
		LinearLayout floorLayout = (LinearLayout)convertView.findViewById(R.id.floor_layout);
		TextView floorView = (TextView)convertView.findViewById(R.id.floor);
		TextView titleView = (TextView)convertView.findViewById(R.id.store_title);
		TextView subTitleView = (TextView)convertView.findViewById(R.id.store_subtitle);
		// String.valueOf turns the floor number into text, so floor 3 shows as 3F.
		floorView.setText(String.valueOf(guide.floor)+"F");
		titleView.setText(guide.title);
		subTitleView.setText(guide.subTitle);
		// Backgrounds cycle every five rows. Position 0 gives 1 and floor_bg_1, position 3 gives 4
		// and floor_bg_4, and position 4 gives 0 and floor_bg_5; position 5 starts over at
		// floor_bg_1. Every value of %5 on a non-negative position has a case, so each recycled
		// row gets its background reset.
		int arrangement = (position+1)%5;
		switch(arrangement){
			case 0:
				floorLayout.setBackgroundResource(R.drawable.floor_bg_5);
				break;
			case 1:
				floorLayout.setBackgroundResource(R.drawable.floor_bg_1);
				break;
			case 2:
				floorLayout.setBackgroundResource(R.drawable.floor_bg_2);
				break;
			case 3:
				floorLayout.setBackgroundResource(R.drawable.floor_bg_3);
				break;
			case 4:
				floorLayout.setBackgroundResource(R.drawable.floor_bg_4);
				break;
		}
		
		return convertView;
	}
	

}
