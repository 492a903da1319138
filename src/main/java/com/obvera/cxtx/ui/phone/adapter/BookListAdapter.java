/*
 * Binds OrderItem records to order rows, loading the product image and choosing status text and
 * color. Instead of reusing convertView it keeps one view per position in a soft-reference map, so
 * a row built earlier is returned again until the garbage collector clears it.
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
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.util.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;
    
    private List<OrderItem> mOrderList;

    /**
     * Keyed by list position, not by item; if the list changes, the view cached for a position is
     * rebound with the item now at that position.
     */
    private HashMap<Integer, SoftReference<View>> mViewMap = new HashMap<Integer, SoftReference<View>>();

    public BookListAdapter(Context context, List<OrderItem> list) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.mOrderList = list;
    }

    @Override
    public int getCount() {
        return mOrderList.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored; the row comes from mViewMap or a fresh inflate, and a cleared soft
     * reference is removed so that position is inflated again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderItem orderItem = mOrderList.get(position);
        
        View convertView2 = null;
        if (mViewMap.containsKey(position)) {
            SoftReference<View> softR = mViewMap.get(position);
            convertView2 = softR.get();
            if (null == convertView2) {
                mViewMap.remove(position);
            }
        }

        if (null == convertView2) {
            convertView2 = mInflater.inflate(R.layout.adapter_booklist_item, null);
            mViewMap.put(position, new SoftReference<View>(convertView2));
        }

        ImageView image = (ImageView) convertView2.findViewById(R.id.order_goods_image);
        TextView name = (TextView) convertView2.findViewById(R.id.order_goods_name);
        TextView sub_type = (TextView) convertView2.findViewById(R.id.order_goods_sub_type);
        TextView count = (TextView) convertView2.findViewById(R.id.order_goods_count);
        TextView total_price = (TextView) convertView2.findViewById(R.id.order_goods_total_price);
        TextView status = (TextView) convertView2.findViewById(R.id.order_goods_status);

        // The image URL is the relative img path appended to a fixed server base; with a null img
        // no request is made and the view keeps whatever image it had.
        if (orderItem.img != null) {
            ImageLoader.mInstance.getBitmap(mContext, image, "http://app.shopserver.example:8080/cxtx/" + orderItem.img);
        }
        
        // Codes 1 to 5 each pick a text, with 1, 4 and 5 sharing the pre-pay color; any other code
        // leaves the text and color this view already had.
        switch (orderItem.status) {
        case 1:
            status.setText(R.string.orderlist_statys_1);
            status.setTextColor(mContext.getResources().getColor(R.color.order_status_pre_pay));
            break;
            
        case 2:
            status.setText(R.string.orderlist_statys_2);
            status.setTextColor(mContext.getResources().getColor(R.color.order_status_pay));
            break;
            
        case 3:
            status.setText(R.string.orderlist_statys_3);
            status.setTextColor(mContext.getResources().getColor(R.color.order_status_finish));
            break;
            
        case 4:
            status.setText(R.string.orderlist_statys_4);
            status.setTextColor(mContext.getResources().getColor(R.color.order_status_pre_pay));
            break;
            
        case 5:
            status.setText(R.string.orderlist_statys_5);
            status.setTextColor(mContext.getResources().getColor(R.color.order_status_pre_pay));
            break;
        }
        name.setText(orderItem.product_name);
        sub_type.setText(orderItem.sub_class_name);
        // The count is passed as a String, so 3 becomes "3" to fill the resource's placeholder.
        count.setText(String.format(mContext.getResources().getString(R.string.order_count_text), ""+orderItem.count));
        total_price.setText(String.format(mContext.getResources().getString(R.string.order_total_price), orderItem.total_price));
        total_price.setTextColor(mContext.getResources().getColor(R.color.order_total_price_color));
        return convertView2;
    }

}
