/*
 * Lists Favorite entries in the same row layout as the product list, with a remote icon, a title,
 * and a second line styled according to mFavoriteType. Child views are cached in a ViewHolder tag
 * on first inflation and read back from it on reuse.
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
import com.obvera.cxtx.unit.Favorite;
import com.obvera.cxtx.util.ImageLoader;

import java.util.List;

public class ProductFavoriteAdapter extends BaseAdapter{

	private List<Favorite> mProductionList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * A value of 1 marks shop favorites; any other value makes the second line a price.
	 */
	private int mFavoriteType;
	public ProductFavoriteAdapter(Context context ,List<Favorite> favoriteList, int favoriteType){
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProductionList = favoriteList;
		this.mContext = context;
		this.mFavoriteType = favoriteType;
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
		final Favorite prod = mProductionList.get(position);
		
		ViewHolder holder = null;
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
		ImageLoader.mInstance.getBitmap(mContext, holder.iconView, "http://app.shop-host.example:8080/cxtx/" + prod.img);
		holder.titleView.setText(prod.title);
		// type 1: shop favorites
		if (mFavoriteType == 1) {
			// Color, text and size are set in both branches, so a recycled row carries no leftover
			// styling. Shop rows show sub_title as plain white text at 12sp, the unit
			// setTextSize(float) uses.
			holder.priceView.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.priceView.setText(prod.sub_title);
			holder.priceView.setTextSize(12);
		} else {
			// Other types treat sub_title as a price, shown yellow at 16sp after the rmb string,
			// so a sub_title of 35 shows as that prefix then 35.
			holder.priceView.setTextColor(mContext.getResources().getColor(R.color.yellow));
			holder.priceView.setText(mContext.getString(R.string.rmb) + prod.sub_title);
			holder.priceView.setTextSize(16);
		}
		return convertView;
	}
	
	/**
	 * hashCode sums the three views' hash codes and needs all of them assigned.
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
