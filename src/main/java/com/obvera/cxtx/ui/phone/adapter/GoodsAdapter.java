/*
 * Feeds a list of Production items into rows built from adapter_productlist_item. Each row is
 * inflated once, and its icon, name and price views are cached in a ViewHolder kept as the row's
 * tag. On every bind the row gets a remotely loaded icon, the product name and a currency-prefixed
 * lowest price. Position doubles as item id. Count and lookups read the caller's list directly, so
 * changes to it show on the next refresh.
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
import com.obvera.cxtx.unit.Production;
import com.obvera.cxtx.util.ImageLoader;

import java.util.List;

public class GoodsAdapter extends BaseAdapter{

	private List<Production> mProductionList;
	private LayoutInflater mInflater;
	private Context mContext;
	public GoodsAdapter(Context context ,List<Production> productionList){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProductionList = productionList;
		this.mContext = context;
	}
	@Override
	public int getCount() {
		return mProductionList.size();
	}

	@Override
	public Object getItem(int position) {
		return mProductionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Production prod = mProductionList.get(position);
		
		ViewHolder holder = null;
		// A null convertView means the list has no row to reuse, so the layout is inflated and its
		// children are looked up once. Otherwise the holder stored in the tag skips repeated
		// findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_productlist_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView)convertView.findViewById(R.id.product_icon);
			holder.titleView = (TextView)convertView.findViewById(R.id.product_name);
			holder.priceView = (TextView)convertView.findViewById(R.id.product_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// img_path is relative and is appended to a fixed server base before ImageLoader fetches
		// it into the icon view.
		ImageLoader.mInstance.getBitmap(mContext, holder.iconView, "http://app.shop-host.example:8080/cxtx/" + prod.img_path,true);
		holder.titleView.setText(prod.name);
		// The price is the localized rmb string followed by lowest_price, so a lowest_price of 99
		// shows as that prefix then 99.
		holder.priceView.setText(mContext.getString(R.string.rmb) + prod.lowest_price);
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views. hashCode sums the three views' hash codes, so all three must
	 * be assigned before it is called.
	 */
	static final class ViewHolder{
		public ImageView iconView=null;
		public TextView titleView=null;
		public TextView priceView=null;
		@Override
		public int hashCode() {
			return iconView.hashCode() + titleView.hashCode() + priceView.hashCode();
		}
		
		
	}

}
