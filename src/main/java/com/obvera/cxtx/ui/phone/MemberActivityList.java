/*
 * Lists the current member's activities in pages of ten inside a screen hosted by an
 * ActivityGroup, with pull-to-refresh and automatic load-more. Each download runs on a worker
 * thread that posts its page back to mHandler, tagged with the download type current when it
 * started. The handler replaces the list for first and refresh loads, appends for load-more,
 * updates the adapter and closes the loading UI chosen by mDownType. verifyLoadAble then keeps
 * load-more on only while the list ends on a full page. A row opens its detail screen; back swaps
 * the group to the member center.
 */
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
import com.obvera.cxtx.ui.phone.adapter.MemberActivityListAdapter;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MemberActivityList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListioner {

	/**
	 * Message codes for mHandler and the three download kinds; the kind decides whether a page
	 * replaces or extends the list and which loading UI is closed.
	 */
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1; 
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2; 
	private static final int MSG_DOWNLOAD_LIST_SUCCESS = 3; 
	private static final int MSG_DOWNLOAD_LIST_FAILED = 4; 
	private static final int DOWNLOAD_TYPE_FIRST = 1; 
	private static final int DOWNLOAD_TYPE_REFRESH = 2; 
	private static final int DOWNLOAD_TYPE_MORE = 3; 
	
	/**
	 * 返回按钮
	 */
	private Button mBackBtn;
	/**
	 * 下拉ListView
	 */
	private PullDownListView mPullDownView;
	/**
	 * The list inside mPullDownView; rows, adapter and the item click listener are set on it.
	 */
	private ListView mListView;
	/**
	 * 用户信息
	 */
	private UserInfo mUserInfo;
	/**
	 * 加载动画
	 */
	private MyProgressDialog mActivityListDownloadDialog;
	/**
	 * 活动列表
	 */
	private List<ActivityInfo> mActivityList = new ArrayList<ActivityInfo>();
	/**
	 * 活动列表适配器
	 */
	private MemberActivityListAdapter mAdapter;
	/**
	 * 下载类型
	 */
	private int mDownType;
	/**
	 * 判断加载是否成功
	 */
	private boolean mLoadMoreSuccess;
	
	/**
	 * Created on the main thread, so pages and errors posted by download threads are merged into
	 * mActivityList and shown on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG: {
				if (mActivityListDownloadDialog == null) {
					mActivityListDownloadDialog = new MyProgressDialog(MemberActivityList.this);
					mActivityListDownloadDialog.setMessage(getString(R.string.downloading_member_activity_list));
				}
				mActivityListDownloadDialog.show();
				break;
			}
			case MSG_HIDE_DOWNLOADING_DIALOG: {
				if (mActivityListDownloadDialog != null) {
					mActivityListDownloadDialog.hide();
				}
				break;
			}
			case MSG_DOWNLOAD_LIST_SUCCESS: {
				// 下载的一页在主线程并入列表；追加还是替换看下载开始时的类型（msg.arg1）
				List<ActivityInfo> tempList = (List<ActivityInfo>) msg.obj;
				// A null or empty page leaves the list unchanged and clears mLoadMoreSuccess,
				// which verifyLoadAble uses to turn load-more off.
				if (tempList != null && tempList.size() != 0) {
					if (msg.arg1 != DOWNLOAD_TYPE_MORE) {
						mActivityList.clear();
					}
					mActivityList.addAll(tempList);
					mLoadMoreSuccess = true;
				} else {
					mLoadMoreSuccess = false;
				}
				//设置活动列表项
				if (mActivityList != null) {
					// The adapter is created once with mActivityList; later pages only notify it
					// of the change.
					if (mAdapter == null) {
						mAdapter = new MemberActivityListAdapter(getApplicationContext(), mActivityList);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}
				// closeDownloadUI goes by mDownType, the type of the latest request, while the
				// merge above used the type this result was started with.
				closeDownloadUI();
				break;
			}
			case MSG_DOWNLOAD_LIST_FAILED: {
				String error = (String) msg.obj;
				// The list is left as it was; only the loading UI is closed.
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				closeDownloadUI();
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_activity_list);
		
		initView();
		
		// 下载活动列表
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		// mDownType must be set before downloadActivityList copies it, and initView must already
		// have loaded mUserInfo, whose uid must be non-null here.
		mDownType = DOWNLOAD_TYPE_FIRST;
		downloadActivityList(mUserInfo.basic_info.uid, 1, 10);
	}
	
	public void initView() {
		
		mBackBtn = (Button) findViewById(R.id.memberactivity_back);
		mBackBtn.setOnClickListener(this);
		
		mPullDownView = (PullDownListView) findViewById(R.id.memberactivity_pull_layout);
		mPullDownView.setRefreshListioner(this);
		
		mListView = mPullDownView.mListView;
        // Load-more starts enabled; verifyLoadAble resets it after each download.
        mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(getResources().getDrawable(R.drawable.coupon_list_divider));
		
		// The current user is read once here; every download uses its uid.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// position indexes mActivityList directly, and the chosen ActivityInfo is passed whole as
		// the item extra.
		ActivityInfo ai = mActivityList.get(position);
		
		Intent intent = new Intent(this, ActivityDetailActivity.class);
		intent.putExtra("item", ai);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.memberactivity_back: {
			back();
			break;
		}
		}
	}
	
	/**
	 * downType is copied at the start so the result is tagged with the kind of request that
	 * produced it, even if mDownType changes before it returns. Example: onLoadMore with 20 items
	 * asks for page 3 of size 10 and tags the reply DOWNLOAD_TYPE_MORE.
	 */
	private void downloadActivityList(final String uid, final int page_index, final int page_size) {
		final int downType = mDownType;
		new Thread(){

			@Override
			public void run() {
				String errorMsg = null;
				List<ActivityInfo> tempList = null;
				try {
					tempList = CXTXServer.getInstance().downActivityList(uid, page_index, page_size);
					
					// A cancelled dialog drops only the first load's result, the load that showed it.
					if (downType == DOWNLOAD_TYPE_FIRST && mActivityListDownloadDialog != null && mActivityListDownloadDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Each of the three failure types becomes the exception's message or a fixed
					// fallback text, so a non-null errorMsg marks failure.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				// The dialog hide is posted for every finished request, before the result message.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				
				if (errorMsg == null) {
					// arg1 carries the captured download type to the success branch; a failure
					// carries only its error text.
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, downType, 0, tempList);
					msg.sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_LIST_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
			
		}.start();
	}

	
	/**
	 * Swaps the hosting group's content to the member center under the id member instead of
	 * finishing.
	 */
	private void back() {
		Intent intent = new Intent(getParent(), MemberCenterActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("member", intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears every local activity of the parent group and every view in its container, then starts
	 * the target and adds its decor view as the only child.
	 */
	private void openActivityInGroup(String index, Intent intent) {
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup)getParent()). 
		                     getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup)getParent()).getLocalActivityManager().removeAllActivities();    
		contrainer.removeAllViews();
		View childView = ((ActivityGroup)getParent()).getLocalActivityManager().startActivity(index, intent).getDecorView();
		contrainer.addView(childView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing removes the dialog window so it is not left attached after the activity is
		// gone.
		if (mActivityListDownloadDialog != null) {
			mActivityListDownloadDialog.dismiss();
			mActivityListDownloadDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// A refresh always asks for page 1, which the success branch uses to replace the whole
		// list.
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downloadActivityList(mUserInfo.basic_info.uid, 1, 10);
	}

	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		// The next page number comes from the list length: 20 items give 20 / 10 + 1 = 3. A length
		// that is zero or not a multiple of ten asks for page 1, still tagged as load-more, so its
		// rows are appended.
		if (mActivityList != null && mActivityList.size() != 0 &&
				mActivityList.size() % 10 == 0) {
			downloadActivityList(mUserInfo.basic_info.uid, mActivityList.size() / 10 + 1, 10);
		} else {
			downloadActivityList(mUserInfo.basic_info.uid, 1, 10);
		}
	}
	
	/**
	 * 关闭下载层
	 */
	private void closeDownloadUI() {
		// Each type closes its own indicator: the first load hides the dialog, while refresh and
		// load-more end the matching state of the pull view.
		switch (mDownType) {
		case DOWNLOAD_TYPE_FIRST: {
			mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
			verifyLoadAble();
			break;
		}
		case DOWNLOAD_TYPE_REFRESH: {
			if (mPullDownView != null) {
				mPullDownView.onRefreshComplete();
				verifyLoadAble();
			}
			break;
		}
		case DOWNLOAD_TYPE_MORE: {
			if (mPullDownView != null) {
				mPullDownView.onLoadMoreComplete();
				verifyLoadAble();
			}
			break;
		}
		}
	}
	
	/**
	 * 核查刷新层是否能被使用
	 */
	private void verifyLoadAble() {
		// Load-more stays on only when the list holds a non-zero multiple of ten items and, if the
		// latest request was a load-more, it returned rows. Example: 30 items after a full page
		// keep it on; 25 items, or 30 after an empty load-more page, turn it off.
		if (mActivityList != null && mActivityList.size() != 0 &&
				mActivityList.size() % 10 == 0) {
			if (mDownType != DOWNLOAD_TYPE_MORE || mLoadMoreSuccess) {
				mPullDownView.setMore(true);
				mPullDownView.setAutoLoadMore(true);
			} else {
				mPullDownView.setMore(false);
				mPullDownView.setAutoLoadMore(false);
			}
		} else {
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		}
	}
}
