/*
 * Lists ServerNotice items in the promotion row layout. subType picks both a bundled icon and a
 * fixed localized title, and the notice content fills the subtitle. Rows are recycled via
 * convertView without a holder, so the three child views are looked up on each bind.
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
import com.obvera.cxtx.unit.ServerNotice;

import java.util.List;

public class ServiceNoticeAdapter extends BaseAdapter{

	private List<ServerNotice> mNoticeList;
	private LayoutInflater mInflater;
	private Context mContext;

	public ServiceNoticeAdapter(Context context, List<ServerNotice> noticeList){
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNoticeList = noticeList;
	}
	@Override
	public int getCount() {
		return mNoticeList.size();
	}
	@Override
	public Object getItem(int position) {
		return mNoticeList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ServerNotice notice = mNoticeList.get(position);
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adapter_promotion_item, null);
		}
		ImageView imageView = (ImageView)convertView.findViewById(R.id.shop_icon);
		TextView titleView = (TextView)convertView.findViewById(R.id.store_title);
		TextView subTitleView = (TextView)convertView.findViewById(R.id.store_subtitle);
		
		// subType 1 to 3 set an icon and a title string together. The default branch changes
		// neither, so a reused row keeps its prior icon and title.
		switch(notice.subType){
		case	1:
			imageView.setImageResource(R.drawable.notice_one);
			titleView.setText(mContext.getString(R.string.service_notice_one));
			break;
		case	2:
			imageView.setImageResource(R.drawable.notice_two);
			titleView.setText(mContext.getString(R.string.service_notice_two));
			break;
		case	3:
			imageView.setImageResource(R.drawable.notice_three);
			titleView.setText(mContext.getString(R.string.service_notice_three));
			break;
		default:
			break;
		}
		// Content is written regardless of subType, so the subtitle always reflects the current
		// notice.
		subTitleView.setText(notice.content);
		return convertView;
	}

}
