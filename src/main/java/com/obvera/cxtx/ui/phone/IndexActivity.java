/*
 * Runs the app's home screen: a top ad carousel, up to six recommendation slots and a paged list
 * of trend items, with pull-to-refresh and load-more. On create, a background thread reads a
 * serialized IndexData from a private file; a hit shows it, and a miss downloads it from
 * CXTXServer and writes it back to the file. Worker threads assign the shared list fields and post
 * message codes to mHandler, which calls the show methods and closeDownloadUI on the UI thread.
 * mLoadType is set before each load and decides which pull-view state is closed and whether the
 * trends adapter is rebuilt. Trends arrive in pages of 10, and a list size that is a multiple of
 * 10 is read as meaning more pages may exist.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.PictureViewPageAdapter;
import com.obvera.cxtx.ui.phone.adapter.TrendsAdapter;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.unit.IndexData;
import com.obvera.cxtx.unit.IndexTopAd;
import com.obvera.cxtx.unit.Recommendation;
import com.obvera.cxtx.unit.Trends;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.AdViewPage;
import com.obvera.cxtx.widget.LinearLayoutForListView;
import com.obvera.cxtx.widget.PullDownScorllView;
import com.obvera.cxtx.widget.RollingPoint;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 首页Activity
 * */

public class IndexActivity extends Activity implements PictureViewPageAdapter.OnAdViewPageClickListener,
		View.OnClickListener, LinearLayoutForListView.OnListViewItemClick, PullDownScorllView.OnRefreshListioner {
	private static final String TAG = "IndexActivity";
	/**
	 * Name of the app-private file that holds the serialized IndexData; loadCache reads it and
	 * downloadAllData overwrites it.
	 */
	public static final String CACHE_FILE_NAME = "index_cache";
	/**
	 * Message codes that worker threads post to mHandler, so that view updates run on the thread
	 * that created the handler.
	 */
	private static final int MSG_GET_TOP_ADS_SUCCESS = 11;
	private static final int MSG_GET_TODAY_RECOMMEND_SUCCESS = 12;
	private static final int MSG_GET_TRENDS_SUCCESS = 13;
	private static final int MSG_REFRESH_SUCCESS = 14;
	private static final int MSG_REFRESH_FAILED = 15;
	private static final int MSG_GET_TRENDS_FAILED = 16;
	private static final int MSG_SWITCH_AD = 17;
	public static final int AD_INTERVAL = 5000;
	/**
	 * Kind of the load in progress, stored in mLoadType; closeDownloadUI and showTrends branch on
	 * it.
	 */
	private static final int LOAD_TYPE_REFRESH = 1;
	private static final int LOAD_TYPE_MORE = 2;
	private PullDownScorllView mPullScrollView;
	private AdViewPage mViewPage; // 广告
	private RollingPoint mRollingView;
	// 今日特价
	private LinearLayout mSpecialPriceLayout;

	/**
	 * These slot views are public because showTodayRecommend looks them up by name with
	 * Class.getField, which only finds public fields.
	 */
	public ImageView mSpecialImage_1;
	public ImageView mSpecialImage_2;
	public ImageView mSpecialImage_3;
	public ImageView mSpecialImage_4;
	public ImageView mSpecialImage_5;
	public ImageView mSpecialImage_6;

	public TextView mSpecialText_1;
	public TextView mSpecialText_2;
	public TextView mSpecialText_3;
	public TextView mSpecialText_4;
	public TextView mSpecialText_5;
	public TextView mSpecialText_6;

	public LinearLayout mRecommand_1;
	public LinearLayout mRecommand_2;
	public LinearLayout mRecommand_3;
	public LinearLayout mRecommand_4;
	public LinearLayout mRecommand_5;
	public LinearLayout mRecommand_6;
	// 汽车动态
	private LinearLayoutForListView mListView;
	// data
	private List<Trends> mTrendsArray = new ArrayList<Trends>();
	/**
	 * Filled from the cache or the server on a worker thread; null until one of them supplies a
	 * list.
	 */
	private List<Recommendation> mRecommedArray;
	private List<IndexTopAd> mTopAds;
	private TrendsAdapter mTrendsAdapter;
	private ImageView mMapEnterBtn;
	private PictureViewPageAdapter mViewPageAdapter;
	private int mLoadType;
	/**
	 * Created during activity construction, so handleMessage runs on the main thread, where
	 * touching views is allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GET_TOP_ADS_SUCCESS:
				showAds();
				break;
			case MSG_GET_TODAY_RECOMMEND_SUCCESS:
				showTodayRecommend();
				break;
			// A page of trends has been appended, so only the list is redrawn before the pull view
			// is reset.
			case MSG_GET_TRENDS_SUCCESS: {
				showTrends();
				closeDownloadUI();
			}
				break;
			// A full index load from the cache or the network redraws all three sections.
			case MSG_REFRESH_SUCCESS: {
				showAds();
				showTodayRecommend();
				showTrends();
				closeDownloadUI();
			}
				break;
			case MSG_REFRESH_FAILED:
				closeDownloadUI();
				break;
			case MSG_GET_TRENDS_FAILED:
				// The failure message carries the exception text as obj, and it is shown as a
				// toast.
				String errorMsg = (String) msg.obj;
				Toast.makeText(IndexActivity.this, errorMsg, Toast.LENGTH_SHORT)
						.show();
				closeDownloadUI();
				break;
			}
		};
	};
	List<String> adsStringArray = new ArrayList<String>();

	/**
	 * Ends the spinner of the current load and sets whether more pages can be pulled, judging by
	 * whether the trend count is a whole number of 10-item pages.
	 */
	private void closeDownloadUI() {

		switch (mLoadType) {

		case LOAD_TYPE_REFRESH:
			if (mPullScrollView != null) {
				// 刷新
				mPullScrollView.onRefreshComplete();

				// 设置上拉加载更多的状态
				if (mTrendsArray != null && mTrendsArray.size() != 0
						&& mTrendsArray.size() % 10 == 0) {

					// 有更多数据
					mPullScrollView.setMore(true);
					mPullScrollView.setAutoLoadMore(true);
				}
				if (mTrendsArray != null && mTrendsArray.size() != 0
						&& mTrendsArray.size() % 10 != 0) {
					// 没有更多数据
					mPullScrollView.setMore(false);
					mPullScrollView.setAutoLoadMore(false);
				}
			}
			break;

		case LOAD_TYPE_MORE:
			if (mPullScrollView != null) {

				mPullScrollView.onLoadMoreComplete();

				// This reads as (non-empty and a partial page) or empty. 23 items or 0 items stop
				// further loading. 30 items re-enable load-more, but auto load-more is left as it
				// was.
				if (mTrendsArray != null && mTrendsArray.size() != 0
						&& mTrendsArray.size() % 10 != 0
						|| mTrendsArray.size() == 0) {

					mPullScrollView.setMore(false);
					mPullScrollView.setAutoLoadMore(false);

				} else {
					mPullScrollView.setMore(true);
				}

			}
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only logs the "test" entry of a restored state; nothing else is read from the bundle.
		if (savedInstanceState != null) {
			String test = savedInstanceState.getString("test");
			Log.e(TAG, "Bundle value : " + test);

		} else {
			Log.e(TAG, "savedInstanceState is null!");
		}
		setContentView(R.layout.activity_index);
		// 初始化组件
		initComponent();
		// The first load counts as a refresh, so closeDownloadUI closes the refresh state and
		// showTrends builds a new adapter.
		mLoadType = LOAD_TYPE_REFRESH;
		// 加载缓存信息
		loadCache();

	}

	/**
	 * A cache hit only shows the stored data and starts no download; fresh data then comes only
	 * through onRefresh. A missing or unreadable file ends with indexData null, which starts a
	 * full download.
	 */
	private void loadCache() {
		new Thread() {
			public void run() {

				IndexData indexData = null;

				try {
					// A missing file surfaces as an IOException from openFileInput and is caught
					// here.
					indexData = loadIndexDataFromCache(IndexActivity.this,
							CACHE_FILE_NAME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				// 是否有缓存
				if (indexData != null) {

					// 显示缓存

					// update data member
					if (indexData.mTopAds != null) {
						mTopAds = indexData.mTopAds;
					}

					if (indexData.mRecommedArray != null) {
						mRecommedArray = indexData.mRecommedArray;
					}

					if (indexData.mTrendsArray != null) {
						mTrendsArray = indexData.mTrendsArray;
					}

					mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);

				} else {
					// 下载数据
					downloadAllData();
				}

			}
		}.start();
	}

	@Override
	protected void onResume() {

		// Resumes the carousel and sizes it to the shared ad height, which is worked out once from
		// the screen width.
		if (mViewPage != null) {

			// 开始自动滚动
			mViewPage.resumeAutoSwitch();

			if (Config.AD_PIC_HEIGHT == 0) {

				DisplayMetrics dMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
				int screenWidth = dMetrics.widthPixels;
				// Example: a 1080-pixel-wide screen gives 1080 * 3 / 8 = 405 pixels. Config keeps
				// this static value for later resumes and for other users of it.
				Config.AD_PIC_HEIGHT = (int) (screenWidth * 3.0f / 8.0f);
				
			}
			mViewPage.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, Config.AD_PIC_HEIGHT));

		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 停止自动滚动
		if (mViewPage != null) {
			// Stops the carousel while the activity is not in front; onResume starts it again.
			mViewPage.stopAutoSwitch();
		}
		super.onPause();
	}

	/**
	 * 初始化组件
	 * */
	private void initComponent() {

		mPullScrollView = (PullDownScorllView) findViewById(R.id.pull_scrollView);
		mPullScrollView.setRefreshListioner(this);
		// Load-more is enabled from the start; closeDownloadUI later adjusts it from the trend
		// count.
		mPullScrollView.setMore(true);
		mPullScrollView.setAutoLoadMore(true);

		// 广告栏
		mMapEnterBtn = (ImageView) findViewById(R.id.icon_map);
		mMapEnterBtn.setOnClickListener(this);
		mViewPage = (AdViewPage) findViewById(R.id.pager);
		mRollingView = (RollingPoint) findViewById(R.id.rolling_View);

		// 今日特价
		mSpecialImage_1 = (ImageView) findViewById(R.id.special_1_image);
		mSpecialImage_2 = (ImageView) findViewById(R.id.special_2_image);
		mSpecialImage_3 = (ImageView) findViewById(R.id.special_3_image);
		mSpecialImage_4 = (ImageView) findViewById(R.id.special_4_image);
		mSpecialImage_5 = (ImageView) findViewById(R.id.special_5_image);
		mSpecialImage_6 = (ImageView) findViewById(R.id.special_6_image);

		mSpecialText_1 = (TextView) findViewById(R.id.special_1_text);
		mSpecialText_2 = (TextView) findViewById(R.id.special_2_text);
		mSpecialText_3 = (TextView) findViewById(R.id.special_3_text);
		mSpecialText_4 = (TextView) findViewById(R.id.special_4_text);
		mSpecialText_5 = (TextView) findViewById(R.id.special_5_text);
		mSpecialText_6 = (TextView) findViewById(R.id.special_6_text);

		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int screenWidth = dMetrics.widthPixels;
		
		// Integer division runs first: 1080 / 4 = 270, and 270 * 0.9 = 243 pixels. A 1082 width
		// gives the same 243. All six images share one LayoutParams object.
		int specialImageHeight = (int) ((screenWidth/4) * 0.9);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, specialImageHeight);
		mSpecialImage_1.setLayoutParams(lp);
		mSpecialImage_2.setLayoutParams(lp);
		mSpecialImage_3.setLayoutParams(lp);
		mSpecialImage_4.setLayoutParams(lp);
		mSpecialImage_5.setLayoutParams(lp);
		mSpecialImage_6.setLayoutParams(lp);
		
		mRecommand_1 = (LinearLayout) findViewById(R.id.recommend_one);
		mRecommand_2 = (LinearLayout) findViewById(R.id.recommend_two);
		mRecommand_3 = (LinearLayout) findViewById(R.id.recommend_three);
		mRecommand_4 = (LinearLayout) findViewById(R.id.recommend_four);
		mRecommand_5 = (LinearLayout) findViewById(R.id.recommend_five);
		mRecommand_6 = (LinearLayout) findViewById(R.id.recommend_six);
		mRecommand_1.setOnClickListener(this);
		mRecommand_2.setOnClickListener(this);
		mRecommand_3.setOnClickListener(this);
		mRecommand_4.setOnClickListener(this);
		mRecommand_5.setOnClickListener(this);
		mRecommand_6.setOnClickListener(this);
		// 车联天下
		mListView = (LinearLayoutForListView) findViewById(R.id.linear_listview);
		mListView.setOnclickLinstener(this);
		mSpecialPriceLayout = (LinearLayout) findViewById(R.id.today_special_price);

		// Moves the dot indicator with the carousel; positions outside the ad list are ignored.
		mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				if (position >= 0 && position < mTopAds.size()) {

					mRollingView.setCurPoint(position);

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Maps each recommendation slot to its index in mRecommedArray; -1 means the click was not
		// on a slot.
		int recommendId = -1;
		switch (v.getId()) {
		case R.id.icon_map:
			Intent intent = new Intent(this, ChooseDriverRoute.class);
			startActivity(intent);
			break;
		case R.id.recommend_one:
			recommendId = 0;
			break;
		case R.id.recommend_two:
			recommendId = 1;
			break;
		case R.id.recommend_three:
			recommendId = 2;
			break;
		case R.id.recommend_four:
			recommendId = 3;
			break;
		case R.id.recommend_five:
			recommendId = 4;
			break;
		case R.id.recommend_six:
			recommendId = 5;
			break;
		default:
			break;
		}
		if (recommendId != -1) {
			Recommendation re = mRecommedArray.get(recommendId);

			// Type "2" opens a shop home with SINGLE_TOP, type "3" opens a product detail, and any
			// other type only shows the type text as a toast.
			if (re.type.trim().equals("2")) {
				Intent shopHomeProductIntent = new Intent(this,
						ShopHomeActivity.class);
				shopHomeProductIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				shopHomeProductIntent.putExtra("id", re.dst_id);
				startActivity(shopHomeProductIntent);
			} else if (re.type.trim().equals("3")) {
				// 单个产品
				Intent shopProductIntent = new Intent(this,
						ProductDetailActivity.class);
				shopProductIntent.putExtra("id", re.dst_id);
				startActivity(shopProductIntent);
			} else {
				Toast.makeText(IndexActivity.this, re.type.trim(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onRefresh() {
		// 刷新
		mLoadType = LOAD_TYPE_REFRESH;
		downloadAllData();

	}

	@Override
	public void onLoadMore() {
		// 加载更多
		mLoadType = LOAD_TYPE_MORE;
		if (mTrendsArray != null && mTrendsArray.size() != 0
				&& mTrendsArray.size() % 10 == 0) {
			// 获取下一页
			downloadTrendsList(mTrendsArray.size() / 10 + 1);
		} else {
			// 获取第一页
			downloadTrendsList(1);
		}

	}

	// =============ImageView ClickListener==================

	@Override
	public void onAdViewPageClick(int item) {
		if (item >= 0 && item < mTopAds.size()) {
			IndexTopAd ad = mTopAds.get(item);
			switch (ad.type) {
			case 1:
				Intent carTrendsIntent = new Intent(this,
						CarTrendsActivity.class);
				carTrendsIntent.putExtra("type", 4);
				carTrendsIntent.putExtra("id", ad.dst_id);
				startActivity(carTrendsIntent);
				break;
			case 2:
				Intent shopHomeProductIntent = new Intent(this,
						ShopHomeActivity.class);
				shopHomeProductIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				shopHomeProductIntent.putExtra("id", ad.dst_id);
				startActivity(shopHomeProductIntent);
				break;
			case 3:
				// 单个产品
				Intent shopProductIntent = new Intent(this,
						ProductDetailActivity.class);
				shopProductIntent.putExtra("id", ad.dst_id);
				startActivity(shopProductIntent);
				break;
			case 5:
				if (CXTXServer.getInstance().getCurrentUser() == null) {
					Toast.makeText(IndexActivity.this, "请先登录！",
							Toast.LENGTH_SHORT).show();

				} else {
					// Builds the ActivityInfo extra from the ad's own fields, since the detail
					// screen is given the item rather than only an id.
					ActivityInfo ai = new ActivityInfo();
					ai.id = ad.dst_id;
					ai.type = ad.type;
					ai.title = ad.des;
					ai.img = ad.img_path;
					// 活动
					Intent activityIntent = new Intent(this,
							ActivityDetailActivity.class);
					activityIntent.putExtra("item", ai);
					startActivity(activityIntent);
				}
				break;
			}
		}

	}

	/**
	 * 车联天下item点击事件
	 * */
	@Override
	public void onItemClick(int item) {

		if (item >= 0 && item < mTrendsArray.size()) {

			Trends trend = mTrendsArray.get(item);

			Intent intent = new Intent(this, CarTrendsActivity.class);

			switch (trend.type) {
			case 1:
			case 2:
			case 3:
			case 4:
				intent.putExtra("from_index", 1);
				intent.putExtra("type", trend.type);
				intent.putExtra("id", trend.id);
				startActivity(intent);
				break;
			}

		}

	}

	/**
	 * 显示顶部广告
	 * */
	private void showAds() {

		int count;
		if (mTopAds != null && mTopAds.size() > 0) {
			adsStringArray.clear();// 先清空
			for (int i = 0; i < mTopAds.size(); i++) {
				adsStringArray.add(mTopAds.get(i).img_path);
			}
			// An offscreen limit equal to the ad count keeps every ad page alive while swiping.
			mViewPage.setOffscreenPageLimit(mTopAds.size());

			if (mViewPageAdapter == null) {

				mViewPageAdapter = new PictureViewPageAdapter(
						getApplicationContext(), adsStringArray,
						IndexActivity.this);
				mViewPage.setAdapter(mViewPageAdapter);
			} else {
				mViewPageAdapter.notifyDataSetChanged();
			}

			// The dot indicator is set up only when there are two or more ads, and it starts on
			// the first dot.
			if (1 < adsStringArray.size()) {

				mRollingView.setVisibility(View.VISIBLE);
				count = mTopAds.size();
				mRollingView.setPointCount(count);
				mRollingView.setCurPoint(0);

			}

		}
	}

	/**
	 * 显示今日特价
	 * */
	private void showTodayRecommend() {

		if (mRecommedArray != null && mRecommedArray.size() > 0) {

			for (int i = 0; i < 6; i++) {
				mSpecialPriceLayout.setVisibility(View.VISIBLE);
				Field recommand = null;
				Field specialImage = null;
				Field specialText = null;
				try {
					// 按名称查找第 i+1 组推荐控件
					recommand = this.getClass().getField("mRecommand_" + (i + 1));
					specialImage = this.getClass().getField("mSpecialImage_" + (i + 1));
					specialText = this.getClass().getField("mSpecialText_" + (i + 1));
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				LinearLayout recommandView = null;
				ImageView specialImageView = null;
				TextView specialTextView = null;
				try {
					if (recommand != null)
						recommandView = (LinearLayout) recommand.get(this);
					if (specialImage != null)
						specialImageView = (ImageView) specialImage.get(this);
					if (specialText != null)
						specialTextView = (TextView) specialText.get(this);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if (recommandView != null)
					recommandView.setVisibility(View.VISIBLE);
				if (i < mRecommedArray.size()) {// 判断是否有数据显示
					if (recommandView != null)
						recommandView.setVisibility(View.VISIBLE);

					if (specialImageView != null && specialTextView != null) {
						String url = "http://app.shop.example:8080/cxtx/" + mRecommedArray.get(i).img_path;
						// The default picture is set only when ImageLoader's getBitmap returns
						// null for this URL.
						if (ImageLoader.mInstance.getBitmap(getApplicationContext(), specialImageView, url) == null)
						specialImageView.setImageResource(R.drawable.index_remmend_default);
						specialTextView.setText(mRecommedArray.get(i).des_title);
					}
				} else {
					if(recommandView != null){
						
						// i equals the size only for the first slot without data; the even/odd
						// rule sets whether its place in the layout is kept.
						if(i == mRecommedArray.size()){
							if((i+1) % 2 == 0){
								recommandView.setVisibility(View.INVISIBLE);
							}else{
								recommandView.setVisibility(View.GONE);
							}
							
						}else{
							recommandView.setVisibility(View.GONE);
						}
						
					}
				}
			}
		}
	}

	/**
	 * 显示汽车动态
	 * */
	private void showTrends() {
		if (mTrendsArray != null && mTrendsArray.size() > 0) {

			// A refresh or the first display builds a new adapter over mTrendsArray. A load-more
			// re-sets the adapter already built with that list.
			if (mTrendsAdapter == null || mLoadType == LOAD_TYPE_REFRESH) {
				// 当第一次加载或者刷新时，将会new一个新的Adapter
				mTrendsAdapter = new TrendsAdapter(
						getApplicationContext(), mTrendsArray);
				mListView.setAdapter(mTrendsAdapter);
			} else {
				mListView.setAdapter(mTrendsAdapter);
			}
		}

	}

	/**
	 * 获取汽车动态
	 * */
	private void downloadTrendsList(final int page) {
		new Thread() {
			public void run() {
				List<Trends> tempList = null;
				String errorMsg = null;
				try {
					// The leading 0 argument is passed as it stands to downloadMallCarTrends.
					tempList = CXTXServer.getInstance().downloadMallCarTrends(
							0, page, 10);

					if (tempList != null) {
						// update data member
						mTrendsArray.addAll(tempList);
					}

				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				// 处理返回的结果
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_GET_TRENDS_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(MSG_GET_TRENDS_FAILED,
							errorMsg);
					msg.sendToTarget();
				}

			}
		}.start();
	}

	/**
	 * 获取IndexActivity所需要的数据
	 * */
	private void downloadAllData() {
		// Fetches ads, recommendations and trends in one request. Any null part sets errorMsg to
		// an empty string, so the refresh is reported as failed even though the other parts were
		// already assigned and the cache was written.
		new Thread() {
			public void run() {

				IndexData indexData = null;
				String errorMsg = null;
				try {
					indexData = CXTXServer.getInstance().getIndexData();
					if (indexData != null) {
						// update data member
						if (indexData.mTopAds != null) {
							mTopAds = indexData.mTopAds;
						} else {
							errorMsg = "";
						}

						if (indexData.mRecommedArray != null) {
							mRecommedArray = indexData.mRecommedArray;
						} else {
							errorMsg = "";
						}

						if (indexData.mTrendsArray != null) {
							mTrendsArray = indexData.mTrendsArray;
						} else {
							errorMsg = "";
						}

						// 写入缓存
						writeIndexPageCache(IndexActivity.this, CACHE_FILE_NAME,
								indexData);

					}
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				// 处理返回的结果
				if (errorMsg == null) {
					// On success all three sections are redrawn; on failure only the pull view's
					// loading state is closed.
					mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(MSG_REFRESH_FAILED);
				}

			}
		}.start();
	}

	/**
	 * 从缓存文件读入index页面的内容
	 * */
	private IndexData loadIndexDataFromCache(Context context, String filename)
			throws IOException, ClassNotFoundException {
		IndexData indexData = null;
		FileInputStream fis = context.openFileInput(filename);
		if (fis != null) {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj != null) {
				indexData = (IndexData) obj;
			}
			ois.close();
			fis.close();
		}
		return indexData;
	}

	/**
	 * 将IndexActivity的数据写进缓存
	 * */
	private void writeIndexPageCache(Context context, String filename,
			IndexData indexData) throws IOException {
		FileOutputStream fos;
		// MODE_PRIVATE replaces any earlier cache file, so each write holds only the latest
		// IndexData.
		fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		if (fos != null) {
			// The object stream is flushed and closed before the file stream, so the serialized
			// bytes are written out before the file is closed.
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(indexData);
			oos.flush();
			oos.close();
			fos.flush();
			fos.close();
		}
	}

}
