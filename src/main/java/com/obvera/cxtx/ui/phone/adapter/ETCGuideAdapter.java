/*
 * Lists ETCGuide entries, showing only each entry's name in the title view of the inflated row.
 * convertView is reused when the list supplies one, and item ids are the positions.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.unit.ETCGuide;

import java.util.List;

public class ETCGuideAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<ETCGuide> mGuideList;

    public ETCGuideAdapter(Context context, List<ETCGuide> list) {
        mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mGuideList = list;
    }

    @Override
    public int getCount() {
        return mGuideList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGuideList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row on first use and otherwise rebinds the recycled one, so the title is set on
     * every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ETCGuide guide = mGuideList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_etc_guide_item, null);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        TextView descView = (TextView) convertView.findViewById(R.id.content);

        titleView.setText(guide.name);
        return convertView;
    }

}
