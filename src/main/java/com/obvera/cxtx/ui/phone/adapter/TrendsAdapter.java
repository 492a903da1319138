/*
 * Builds rows for a list of Trends, each with an icon chosen by the trend's type and the trend's
 * title. getView recycles rows through a ChildTag stored as the row's tag. It also records the
 * first View it returns for each position in mHashMap, which the one-argument getView(int) reads
 * so callers can reach a row by position. A recycled row object can be bound to other positions
 * later, so a stored view shows whatever was last bound to it.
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
import com.obvera.cxtx.unit.Trends;

import java.util.HashMap;
import java.util.List;

public class TrendsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Trends> mTrendsList;
    private Context mContext;
    /**
     * Maps a position to the row view first returned for it. The three-argument getView fills it
     * and getView(int) reads it.
     */
    private HashMap<Integer, View> mHashMap = new HashMap<Integer, View>();

    public TrendsAdapter(Context context, List<Trends> trendsList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTrendsList = trendsList;
    }

    public int getCount() {
        return mTrendsList.size();
    }

    public Object getItem(int position) {
        return mTrendsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns null for any position that has not yet been rendered.
     */
    public View getView(int position) {
        return mHashMap.containsKey(position) ? mHashMap.get(position) : null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Trends trend = mTrendsList.get(position);
        ChildTag tag;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_trendslist_item,
                    null);
            tag = new ChildTag(convertView);
            convertView.setTag(tag);
        } else {
            tag = (ChildTag) convertView.getTag();
        }
        
        // Only the first view seen for a position is kept; later calls for the same position leave
        // the entry unchanged.
        if (!mHashMap.containsKey(position)) {
            mHashMap.put(position, convertView);
        }

        ImageView imageView = tag.imageView;
        TextView titleView = tag.textView;
        
        // icon_activity is the default. Type 1 picks icon_news, 2 picks icon_notice, 3 picks
        // icon_activity, and any other value keeps the default. For example, type 7 shows
        // icon_activity.
        int resId = R.drawable.icon_activity;
        
        switch (trend.type) {
        case 1:
            resId = R.drawable.icon_news;
            break;
            
        case 2:
            resId = R.drawable.icon_notice;
            break;
            
        case 3:
            resId = R.drawable.icon_activity;
            break;

        default:
            break;
        }
        
        imageView.setImageResource(resId);
        titleView.setText(trend.title);
        return convertView;
    }
    
    /**
     * Caches the icon and title views, which are looked up once when a row is inflated.
     */
    static class ChildTag {
        ImageView imageView;
        TextView textView;
        
        public ChildTag(View view) {
            imageView = (ImageView) view.findViewById(R.id.trends_icon);
            textView = (TextView) view.findViewById(R.id.trends_title);
        }

        @Override
        public int hashCode() {
            return imageView.hashCode() + textView.hashCode();
        }
    }
}
