/*
 * Pages a ViewPager through remote images named by a list of relative paths. One full-size
 * ImageView is created per position and cached in mViewMap, so returning to a page reuses the same
 * view. instantiateItem loads the image and attaches a click handler that reports the position to
 * an optional OnAdViewPageClickListener. destroyItem detaches the cached view from the pager but
 * leaves it in the map for later reuse.
 */
package com.obvera.cxtx.ui.phone.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvera.cxtx.util.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureViewPageAdapter extends PagerAdapter{

	public interface OnAdViewPageClickListener {
		public void onAdViewPageClick(int position);
	}

	private static final String TAG = "PictureViewPageAdapter";

	/**
	 * Keyed by page position. Entries are never removed, so the map holds at most one view per
	 * position ever shown.
	 */
	private Map<Integer, View> mViewMap = new HashMap<Integer, View>();
	private Context mContext;
	private List<String> mImageResources;
	private OnAdViewPageClickListener mListener;

	public PictureViewPageAdapter(Context context, List<String> resource) {
		this.mImageResources = resource;
		this.mContext = context;
	}

	public PictureViewPageAdapter(Context context, List<String> resource,
			OnAdViewPageClickListener listener) {
		this.mListener = listener;
		this.mImageResources = resource;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mImageResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough to match them.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
         // 移除指定postion的View  
        if(position >= 0 && position<((ViewPager)container).getChildCount()){
	        // Removal happens only when position is below the pager's current child count. The
	        // view stays cached in mViewMap either way.
	        View view = null;
	        if ((view = mViewMap.get(new Integer(position))) != null)
	        	((ViewPager)container).removeView(view);
        }		
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		View view;
		// A view cached for this position is reused; otherwise a new ImageView is built and stored
		// under the position.
		if (mViewMap.containsKey(new Integer(position))) {
			view = mViewMap.get(new Integer(position));
		} else {
			view = newView();
			mViewMap.put(new Integer(position), view);
			
		}
		// The image is requested on every instantiation, including for a cached view, with the
		// relative path appended to a fixed server base.
		ImageLoader.mInstance.getBitmap(mContext, view, "http://app.shop-host.example:8080/cxtx/" + mImageResources.get(position));
		// A new listener replaces the previous one each time. Without a listener, clicks do
		// nothing.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (null != mListener)
					mListener.onAdViewPageClick(position);
			}
		});
		
		// Adding a view that already has a parent throws IllegalStateException, so only detached
		// views are added. Index 0 puts the page first among the pager's children.
		if(view.getParent() == null){
			((ViewPager)container).addView(view, 0);
		}
		return view;
	}

	private View newView() {
		ImageView iv = new ImageView(mContext);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;
	}

}
