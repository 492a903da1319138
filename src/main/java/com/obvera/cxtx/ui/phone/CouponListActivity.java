package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.CouponListAdapter;
import com.obvera.cxtx.unit.CouponItem;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shows a user's coupons in pages of 10 inside an ActivityGroup; the first load, pull-to-refresh
 * and load-more all share one download path and differ only in mDownType, which each download
 * takes when it starts.
 */
public class CouponListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullDownListView.OnRefreshListioner {
	private static final int DOWNLOAD_TYPE_FIRST = 1;
	private static final int DOWNLOAD_TYPE_REFRESH = 2;
	private static final int DOWNLOAD_TYPE_MORE = 3;
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_LIST_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_LIST_FAILED = 4;

	private Button mBackBtn;

	private PullDownListView mPullDownView;
	private ListView mListView;

	private MyProgressDialog mCouponListDownloadDialog;
	private CouponListAdapter mAdapter;
	/**
	 * Set before each download starts. The download takes it along to its success message, which
	 * decides from that whether to replace or append; closeDownloadUI reads it to decide which
	 * pull-down state to end.
	 */
	private int mDownType;
	private UserInfo mUserInfo;
	/**
	 * Written by the download's success message just before verifyLoadAble reads it, so it holds
	 * the value from the latest finished request.
	 */
	private boolean mLoadMoreSuccess;
	private List<CouponItem> mCouponList = new ArrayList<CouponItem>();

	/**
	 * Created on the main thread, so every UI change posted by the download thread runs here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				if (mCouponListDownloadDialog == null) {
					mCouponListDownloadDialog = new MyProgressDialog(
							CouponListActivity.this);
					mCouponListDownloadDialog.setMessage(getString(R.string.downloading_coupon_list));
				}
				mCouponListDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mCouponListDownloadDialog != null)
					mCouponListDownloadDialog.hide();
				break;
			case MSG_DOWNLOAD_LIST_SUCCESS:
				List<CouponItem> tempList = (List<CouponItem>) msg.obj;
				if (tempList == null || tempList.size() == 0) {
					mLoadMoreSuccess = false;
				} else {
					// A first load or refresh replaces the list; only load-more appends to it.
					// msg.arg1 is the type the load had when it started.
					if (msg.arg1 != DOWNLOAD_TYPE_MORE) {
						mCouponList.clear();
					}
					mCouponList.addAll(tempList);
					mLoadMoreSuccess = true;
				}
				// The adapter wraps mCouponList itself, so later downloads only need
				// notifyDataSetChanged rather than a new adapter.
				if (mCouponList != null) {
					if (mAdapter == null) {
						mAdapter = new CouponListAdapter(
								getApplicationContext(), mCouponList);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}
				closeDownloadUI();
				break;
			case MSG_DOWNLOAD_LIST_FAILED:
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_LONG).show();
				closeDownloadUI();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_couponlist);
		initView();
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		mDownType = DOWNLOAD_TYPE_FIRST;
		// mUserInfo is filled in by initView, which must run before this line.
		downloadCouponList(mUserInfo.basic_info.uid, 1, 10);
	}

	public void initView() {
		mBackBtn = (Button) findViewById(R.id.couponlist_back);
		mBackBtn.setOnClickListener(this);
		mPullDownView = (PullDownListView) findViewById(R.id.couponlist_pull_layout);
		mPullDownView.setRefreshListioner(this);
		mListView = mPullDownView.mListView;
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(getResources().getDrawable(R.drawable.coupon_list_divider));
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.couponlist_back:
			back();
			break;
		}
	}

	/**
	 * Runs the network call off the main thread and reports back only through mHandler. An empty
	 * or null page adds nothing and clears mLoadMoreSuccess, but it still reports success.
	 */
	private void downloadCouponList(final String uid, final int page_index,
			final int page_size) {
		final int downType = mDownType;
		new Thread() {
			public void run() {
				String errorMsg = null;
				List<CouponItem> tempList = null;
				try {
					tempList = CXTXServer.getInstance()
							.downCouponList(uid, page_index, page_size);
					// If the user cancelled the progress dialog, the result of the first load is
					// dropped and no message is sent, so the dialog is neither hidden nor updated.
					if (downType == DOWNLOAD_TYPE_FIRST
							&& mCouponListDownloadDialog != null && mCouponListDownloadDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				// The hide message is sent on success and on failure alike. For a failure, msg.obj
				// carries the exception message shown in the toast.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				if (errorMsg == null) {
					// The page goes to the main thread, which puts it into the list.
					mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, downType, 0, tempList).sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_DOWNLOAD_LIST_FAILED, errorMsg);
					msg.sendToTarget();
				}
			};
		}.start();
	}

	private void back() {
		// Going back swaps this screen for the member center inside the parent group rather than
		// finishing the activity.
		Intent intent = new Intent(getParent(), MemberCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openActivityInGroup("member", intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			back();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Assumes getParent() is an ActivityGroup whose window holds home_activitygroup_container. All
	 * child activities and views are removed before the new one is started under the given id.
	 */
	private void openActivityInGroup(String index, Intent intent) {
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup) getParent()).getLocalActivityManager()
				.removeAllActivities();
		contrainer.removeAllViews();
		View childView = ((ActivityGroup) getParent())
				.getLocalActivityManager().startActivity(index, intent)
				.getDecorView();
		contrainer.addView(childView);
	}

	@Override
	public void onRefresh() {
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downloadCouponList(mUserInfo.basic_info.uid, 1, 10);
	}

	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		// A partial page (for example, 25 items) or an empty list requests page 1. A full multiple
		// such as 20 requests page 20 / 10 + 1 = 3.
		if (mCouponList == null || mCouponList.size() == 0
				|| mCouponList.size() % 10 != 0) {
			downloadCouponList(mUserInfo.basic_info.uid, 1, 10);
		} else {
			downloadCouponList(mUserInfo.basic_info.uid,
					mCouponList.size() / 10 + 1, 10);
		}
	}

	/**
	 * Ends whichever loading indicator matches the request that just finished, then recomputes
	 * whether more pages may be loaded.
	 */
	private void closeDownloadUI() {
		switch (mDownType) {
		case DOWNLOAD_TYPE_FIRST:
			mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
			verifyLoadAble();
			break;
		case DOWNLOAD_TYPE_REFRESH:
			if (mPullDownView != null) {
				mPullDownView.onRefreshComplete();
				verifyLoadAble();
			}
			break;
		case DOWNLOAD_TYPE_MORE:
			if (mPullDownView != null) {
				mPullDownView.onLoadMoreComplete();
				verifyLoadAble();
			}
			break;
		}
	}

	// Loading more stays enabled only while the list holds whole pages of 10
	// and the last "load more" request brought new items.
	private void verifyLoadAble() {
		if (mCouponList == null || mCouponList.size() == 0
				|| mCouponList.size() % 10 != 0
				|| (mDownType == DOWNLOAD_TYPE_MORE && mLoadMoreSuccess ==false)) {
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		} else {
			mPullDownView.setMore(true);
			mPullDownView.setAutoLoadMore(true);
		}
	}
}
