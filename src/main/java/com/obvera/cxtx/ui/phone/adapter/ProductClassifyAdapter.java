/*
 * Renders MallClassify categories into adapter_product_classify_item rows with a remotely loaded
 * icon, a title and a subtitle. getView inflates a row only when no recycled view is offered and
 * stores the three child views in a ViewHolder tag. On later binds it reads them back from the tag
 * before filling in the current category's fields.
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
import com.obvera.cxtx.unit.MallClassify;
import com.obvera.cxtx.util.ImageLoader;

import java.util.List;

/**
 * Adapter for mall categories. It reuses the holder pattern.
 */
public class ProductClassifyAdapter extends BaseAdapter{

	/**
	 * Held by reference: getCount and getItem read it directly, so edits to the caller's list
	 * appear once the list view next asks the adapter.
	 */
	private List<MallClassify> mProductClassifyList;
	private LayoutInflater mInflater;
	private Context mContext;

	public ProductClassifyAdapter(Context context ,List<MallClassify> classifyList){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProductClassifyList = classifyList;
		this.mContext = context;
	}
	@Override
	public int getCount() {
		return mProductClassifyList.size();
	}

	@Override
	public Object getItem(int position) {
		return mProductClassifyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MallClassify classify = mProductClassifyList.get(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_product_classify_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView)convertView.findViewById(R.id.product_icon);
			holder.titleView = (TextView)convertView.findViewById(R.id.product_title);
			holder.subTitleView = (TextView)convertView.findViewById(R.id.product_subtitle);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// imagPath is a relative path appended to a fixed server base before ImageLoader fetches
		// it into the icon.
		ImageLoader.mInstance.getBitmap(mContext, holder.iconView, "http://app.shop-host.example:8080/cxtx/" + classify.imagPath);
		holder.titleView.setText(classify.title);
		// subTile is the field name as declared on MallClassify and supplies the subtitle line.
		holder.subTitleView.setText(classify.subTile);
		return convertView;
	}
	
	/**
	 * hashCode sums the three cached views' hash codes, so every field must be set before it is
	 * called.
	 */
	static final class ViewHolder{
		public ImageView iconView=null;
		public TextView titleView=null;
		public TextView subTitleView=null;
		@Override
		public int hashCode() {
			return iconView.hashCode() + titleView.hashCode() + subTitleView.hashCode();
		}
		
		
	}

}
