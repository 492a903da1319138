/*
 * Turns a list of shopping-cart items into list rows that show an image, a name, a sub type and a
 * formatted total price. getView inflates a new row and builds a new ViewHolder on every call. It
 * does not read convertView or set a tag, so each holder lives only for that call. Image loading
 * is skipped when the item has no image path.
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
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.util.ImageLoader;

import java.util.List;

public class ShoppingCarListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ShoppingCarItem> mShoppingCarList;

    public ShoppingCarListAdapter(Context context, List<ShoppingCarItem> itemList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShoppingCarList = itemList;
    }

    public int getCount() {
        return mShoppingCarList.size();
    }

    public Object getItem(int position) {
        return mShoppingCarList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ShoppingCarItem scItem = mShoppingCarList.get(position);
        // A new row is inflated for every position, whatever convertView holds.
        View view = mInflater.inflate(R.layout.adapter_shoppingcar_item, null);

        ViewHolder holder = new ViewHolder();

        holder.iconView = (ImageView) view
                .findViewById(R.id.shoppingcar_goods_image);
        holder.titleView = (TextView) view.findViewById(R.id.shoppingcar_name);
        holder.subTypeView = (TextView) view
                .findViewById(R.id.shoppingcar_sub_type);

        holder.priceView = (TextView) view
                .findViewById(R.id.shoppingcar_total_price);

        ImageView image = holder.iconView;
        TextView name = holder.titleView;
        TextView sub_type = holder.subTypeView;
        TextView total_price = holder.priceView;

        name.setText(scItem.name);
        sub_type.setText(scItem.sub_type_name);

        // The order_total_price string resource is used as a format pattern with total_price as
        // its only argument, so the pattern's placeholder must accept the type of total_price.
        total_price.setText(String.format(
                mContext.getResources().getString(R.string.order_total_price),
                scItem.total_price));
        // The price colour comes from resources, so it is set on each inflated row.
        total_price.setTextColor(mContext.getResources().getColor(
                R.color.order_total_price_color));

        // A null, empty or whitespace-only path skips the loader. For example, "  " trims to ""
        // and the image view keeps its inflated content.
        if (scItem.img != null && !scItem.img.trim().equals("")) {
            // Unlike the shop adapter, this calls the loader's three-argument form, with the same
            // server base path before the image path.
            ImageLoader.mInstance.getBitmap(mContext, image,
                    "http://app.shopserver.example:8080/cxtx/" + scItem.img);
        }

        return view;
    }

    /**
     * Holds the four child views of one row; hashCode sums the hash codes of those views.
     */
    final static class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView subTypeView;
        public TextView priceView;

        @Override
        public int hashCode() {
            return iconView.hashCode() + titleView.hashCode()
                    + subTypeView.hashCode() + priceView.hashCode();
        }
    }
}
