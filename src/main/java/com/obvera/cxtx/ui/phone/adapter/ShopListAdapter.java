/*
 * Supplies list rows for a list of Shop records; each row shows an icon loaded from the server, a
 * title and a subtitle. getView reuses a recycled row when one is passed in, keeping the looked-up
 * child views in a ViewHolder stored as the row's tag, so findViewById runs once per inflated row.
 * The adapter reads the caller's list directly, so its count and items follow whatever that list
 * holds.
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
import com.obvera.cxtx.unit.Shop;
import com.obvera.cxtx.util.ImageLoader;

import java.util.List;

public class ShopListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Shop> mShopList;
    private Context mContext;

    /**
     * The inflater comes from the context's system service; the context itself is kept for the
     * image loader.
     */
    public ShopListAdapter(Context context, List<Shop> shoplist) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShopList = shoplist;
        mContext = context;
    }

    public int getCount() {
        return mShopList.size();
    }

    public Object getItem(int position) {
        return mShopList.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so an id follows the slot, not the shop, when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Shop shop = mShopList.get(position);
        ViewHolder holder;
        
        // A null convertView means no recycled row is available: a new one is inflated and its
        // child views cached in the tag. Otherwise the holder set at inflation is read back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_shoplist_item, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.shop_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.store_title);
            holder.subTitleView = (TextView) convertView.findViewById(R.id.store_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon URL is the fixed server base path with shop.image appended, and the target view
        // is handed to the loader so it can fill it in.
        ImageLoader.mInstance.getBitmap(mContext, holder.iconView, 
                "http://app.shopserver.example:8080/cxtx/" + shop.image, true);
        holder.titleView.setText(shop.title);
        holder.subTitleView.setText(shop.subtitle);
        return convertView;
    }

    final static class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView subTitleView;

        @Override
        public int hashCode() {
            return iconView.hashCode() + titleView.hashCode()
                    + subTitleView.hashCode();
        }
    }
}
