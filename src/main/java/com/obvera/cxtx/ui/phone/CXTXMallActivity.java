/*
 * Shows the mall home screen: a picture pager of Trends items with dot indicators, plus entries
 * that open other screens. onCreate starts two threads that share mTrendsList. loadCache reads the
 * list saved on an earlier run, posts MSG_DONWLOAD_TRENDS_SUCCESS, then sets mCacheLoaded under
 * syncObj. downloadCarTrends waits on that flag before fetching from the server, rewriting the
 * cache and posting the same message, so cached pictures can appear first and are then replaced.
 * mHandler runs initPageView on the main thread, and a tapped page opens CarTrendsActivity for
 * type 4 items.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.PictureViewPageAdapter;
import com.obvera.cxtx.unit.Trends;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.AdViewPage;
import com.obvera.cxtx.widget.RollingPoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CXTXMallActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PictureViewPageAdapter.OnAdViewPageClickListener {

	/**
	 * Posted by both the cache loader and the download thread; the handler rebuilds the pager from
	 * whatever mTrendsList holds at that moment.
	 */
	private static final int MSG_DONWLOAD_TRENDS_SUCCESS = 201;
	private RollingPoint mRollingView;
	private AdViewPage mViewPage;
	private PictureViewPageAdapter mPageAdapter;
	private LinearLayout mChooseStore;
	private LinearLayout mChooseGoods;
	private LinearLayout mSeeCoupon;
	private ImageView mMapBtn;

	/**
	 * syncObj guards mCacheLoaded; the download thread waits on it until the cache thread sets the
	 * flag and calls notify.
	 */
	private Object syncObj = new Object();
	private boolean mCacheLoaded = false;
	/**
	 * Private app file holding an Integer count followed by that many serialized Trends objects,
	 * in the format writeMallDataCache writes and loadMallDataFromCache reads.
	 */
	public static final String CACHE_FILE_NAME = "mall_cache";
	/**
	 * Assigned on background threads and read on the main thread by initPageView and
	 * onAdViewPageClick.
	 */
	private List<Trends> mTrendsList;


	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DONWLOAD_TRENDS_SUCCESS:
				initPageView();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);

		mRollingView = (RollingPoint) findViewById(R.id.rolling_View);
		mViewPage = (AdViewPage) findViewById(R.id.pager);
		// Config.AD_PIC_HEIGHT is static and shared with CarTrendsActivity; 0 means not yet
		// computed. Example: a 720 px wide screen gives 0.375 × 720 = 270 px.
		if (Config.AD_PIC_HEIGHT == 0) {
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			int screenWidth = dMetrics.widthPixels;
			Config.AD_PIC_HEIGHT = (int) (0.375f * screenWidth);
		}
		mViewPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        Config.AD_PIC_HEIGHT));
		
		mChooseStore = (LinearLayout) findViewById(R.id.choose_store_item);
		mChooseGoods = (LinearLayout) findViewById(R.id.choose_goods_item);
		mSeeCoupon = (LinearLayout) findViewById(R.id.see_coupon_item);
		mChooseStore.setOnClickListener(this);
		mChooseGoods.setOnClickListener(this);
		mSeeCoupon.setOnClickListener(this);
		
		mMapBtn = (ImageView) findViewById(R.id.icon_map);
		mMapBtn.setOnClickListener(this);

		mViewPage.setOnPageChangeListener(this);
		// The download thread is started first but blocks until the cache thread signals, so the
		// cached list is posted before the server result.
		downloadCarTrends();
		loadCache();
	}

	@Override
	protected void onResume() {
		if (mViewPage != null) {
			// Auto switching runs only while the screen is in the foreground; onPause stops it.
			mViewPage.resumeAutoSwitch();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mViewPage != null) {
			mViewPage.stopAutoSwitch();
		}
		super.onPause();
	}

	private void initPageView() {
		// A null or empty list leaves the pager without an adapter.
		if (mTrendsList == null || mTrendsList.size() == 0) {
			return;
		}
		List<String> pics = new ArrayList<String>();
		// URLs are collected in list order, so a page index equals the mTrendsList index used by
		// onAdViewPageClick.
		for (int i = 0; i < mTrendsList.size(); i++) {
			pics.add(mTrendsList.get(i).img);
		}
		mPageAdapter = new PictureViewPageAdapter(getApplicationContext(), pics, this);
		mViewPage.setAdapter(mPageAdapter);
		// Dots are shown only for two or more pictures.
		if (1 < mTrendsList.size()) {
			mRollingView.setVisibility(View.VISIBLE);
			mRollingView.setPointCount(pics.size());
			mRollingView.setCurPoint(0);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The map opens as a normal activity; the other three entries replace the current content
		// of the parent ActivityGroup.
		case R.id.icon_map:
			intent = new Intent(this, CXTXFloorMap.class);
			startActivity(intent);
			break;

		case R.id.choose_store_item:
			openActivityInGroup("store", StoreCategoryActivity.class);
			break;

		case R.id.choose_goods_item:
			openActivityInGroup("mall_coupon", ProductClassifyActivity.class);
			break;

		case R.id.see_coupon_item:
			openActivityInGroup("mall_coupon", MallLookCouponActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		// Keeps the highlighted dot in step with the selected page.
		mRollingView.setCurPoint(pos);
	}

	@Override
	public void onAdViewPageClick(int item) {
		// Out-of-range indexes are ignored. Only type 4 is handled, and CarTrendsActivity reads
		// the "type" and "id" extras set here.
		if (item >= 0 && item < mTrendsList.size()) {
			Trends trends = mTrendsList.get(item);
			Intent detailIntent;
			switch (trends.type) {
			case 4:
				detailIntent = new Intent(this, CarTrendsActivity.class);
				detailIntent.putExtra("type", 4);
				detailIntent.putExtra("id", trends.id);
				startActivity(detailIntent);
				break;

			default:
				break;
			}
		}
	}

	private void downloadCarTrends() {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				// 为了让程序优先加载缓存
				synchronized (syncObj) {
					try {
						// The loop repeats the wait until the flag is true; if interrupted, the
						// thread stops waiting and downloads anyway.
						while (!mCacheLoaded)
							syncObj.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				try {
					// The cache is rewritten only for a non-empty result, so an empty reply keeps
					// the previous file.
					mTrendsList = CXTXServer.getInstance().downloadMallCarTrends(4, 1, 10);
					if (mTrendsList != null && mTrendsList.size() > 0) {
						// 缓存数据
						writeMallDataCache(CXTXMallActivity.this, CACHE_FILE_NAME);
					}
				} catch (CXTXNetException e) {
					// Failures are only logged; no message is posted, so the cached pictures stay
					// on screen.
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (IOException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				}

				// 完成
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DONWLOAD_TRENDS_SUCCESS);
				}
			}
		}.start();
	}

	private void loadCache() {
		new Thread() {
			@Override
			public void run() {
				List<Trends> tempList = null;
				try {
					// On a first run the file does not exist, openFileInput throws
					// FileNotFoundException (an IOException), and tempList stays null.
					tempList = loadMallDataFromCache(CXTXMallActivity.this, CACHE_FILE_NAME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (tempList != null) { // 加载缓存成功
					mTrendsList = tempList;
					mHandler.sendEmptyMessage(MSG_DONWLOAD_TRENDS_SUCCESS);
				}

				// Reached after success and after either caught exception, so the waiting download
				// thread is released in those cases.
				synchronized (syncObj) {
					mCacheLoaded = true;
					syncObj.notify();
				}
			}
		}.start();
	}

	private List<Trends> loadMallDataFromCache(Context context, String cacheFileName) throws IOException,
	        ClassNotFoundException {

		ArrayList<Trends> tempList = new ArrayList<Trends>();

		FileInputStream fileIn = context.openFileInput(cacheFileName);
		if (fileIn != null) {
			ObjectInputStream objStream = new ObjectInputStream(fileIn);
			// The first object is the count; that many objects follow, and null entries are
			// skipped. Example: a stored count of 3 reads three more objects.
			Integer size = (Integer) objStream.readObject();
			for (int i = 0; i < size.intValue(); i++) {
				Object obj = objStream.readObject();
				if (obj != null) {
					tempList.add((Trends) obj);
				}
			}
			objStream.close();
			fileIn.close();
			return tempList;
		}
		return tempList;
	}

	private void writeMallDataCache(Context context, String writeFileName) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file.
		FileOutputStream fileOut = context.openFileOutput(writeFileName, Context.MODE_PRIVATE);
		if (fileOut != null) {
			ObjectOutputStream objStream = new ObjectOutputStream(fileOut);
			// The size is autoboxed to an Integer, matching the Integer cast on load.
			objStream.writeObject(mTrendsList.size());
			for (Trends trend : mTrendsList) {
				objStream.writeObject(trend);
			}
			objStream.flush();
			objStream.close();
			fileOut.flush();
			fileOut.close();
		}
	}
	
	/**
	 * Replaces the parent ActivityGroup's current child with targetClass started under the id
	 * index. It requires getParent() to be an ActivityGroup whose window contains a LinearLayout
	 * home_activitygroup_container.
	 */
	private void openActivityInGroup(String index, Class targetClass) {
		// 关闭上一个页面，打开当前页面。

		// 获得Activity所在的容器。
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent()).getWindow().findViewById(
		        R.id.home_activitygroup_container);
		// 移除上一个页面
		((ActivityGroup) getParent()).getLocalActivityManager().removeAllActivities();
		// Clears the old decor view so only the new child's view remains.
		contrainer.removeAllViews();
		// The started child's decor view is the view that gets placed into the container.
		View childView = ((ActivityGroup) getParent()).getLocalActivityManager()
		        .startActivity(index, new Intent(getParent(), targetClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
		        .getDecorView();

		contrainer.addView(childView);
	}

}
