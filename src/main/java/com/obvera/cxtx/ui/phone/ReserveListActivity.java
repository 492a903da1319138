/*
 * Shows the current user's reservations in a pull-down list inside a parent ActivityGroup, loading
 * them from the server in pages of ten. onCreate, onRefresh and onLoadMore each set the load type
 * in mDownType and start downloadReserveList, which fetches on a background thread and reports
 * back to mHandler. The handler merges the page into mReserveList and builds or refreshes the
 * adapter. closeDownloadUI then ends the matching progress indicator, and verifyLoadAble decides
 * whether further pages may be requested. Going back replaces this activity in the group's
 * container with the member center.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.ReserveListAdapter;
import com.obvera.cxtx.unit.ReserveItem;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReserveListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListioner{

	/**
	 * Message codes handled by mHandler; the show-dialog code is sent only for the first load,
	 * while the hide code follows every load that is not cancelled.
	 */
	private static final int MSG_SHOW_DOWNLOADING_DIALOG= 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_LIST_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_LIST_FAILED = 4;
	
	private Button mBackBtn;
	private ListView mListView;
	private List<ReserveItem> mReserveList =  new ArrayList<ReserveItem>();
	private ReserveListAdapter mAdapter;
	private UserInfo mUserInfo;
	private MyProgressDialog mReserveListDownloadDialog;
	
	private PullDownListView mPullDownView;
	/**
	 * Type of the most recently started load, one of the DOWNLOAD_TYPE constants; closeDownloadUI
	 * and verifyLoadAble read it to choose which indicator to end and how to judge further
	 * loading.
	 */
	private int mDownType;
	private static final int DOWNLOAD_TYPE_FIRST = 1;
	private static final int DOWNLOAD_TYPE_REFRESH = 2;
	private static final int DOWNLOAD_TYPE_MORE = 3;
	/**
	 * Written by the worker thread: true when the fetched page had at least one item, false when
	 * it was null or empty; verifyLoadAble consults it only after a load-more.
	 */
	private boolean mLoadMoreSuccess;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservelist);
		initView();
		// Posted rather than shown directly, so the dialog appears once onCreate has returned and
		// the message is handled.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		mDownType = DOWNLOAD_TYPE_FIRST;
		// Requests page 1 with ten items; mUserInfo is set in initView, so initView must run
		// before this call.
		downloadReserveList(mUserInfo.basic_info.uid, 1, 10);
	}

	public void initView(){
		
		mBackBtn = (Button)this.findViewById(R.id.reservelist_back);
		mBackBtn.setOnClickListener(this);
		mPullDownView = (PullDownListView)this.findViewById(R.id.reservelist_pull_layout);
		mPullDownView.setRefreshListioner(this);
		// The ListView is the pull-down layout's own list, so the adapter and item clicks attach
		// to the list that view manages.
		mListView = mPullDownView.mListView;
		// Loading more starts enabled; verifyLoadAble turns it off after the first page if fewer
		// than ten items arrive.
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		mListView.setCacheColorHint(0);
		
		mListView.setOnItemClickListener(this);
		// Current user from the server singleton; its uid is passed to every page request.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reservelist_back:
			back();
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Fetches one page for uid on a new thread. A null errorMsg selects the success message,
	 * carrying the list (possibly null or empty) with the start-time load type in arg1. Otherwise
	 * the exception's message is sent as a failure.
	 */
	private void downloadReserveList(final String uid,final int page_index, final int page_size){
		// The load type is taken when the load starts, so a newer load does not change whether
		// this one's page is appended or replaces the list.
		final int downType = mDownType;
		new Thread(){

			@Override
			public void run() {
				List<ReserveItem> list = null;
				String errorMsg = null;
				try {
					list = CXTXServer.getInstance().downReserveList(uid, page_index, page_size);
					// If the user cancelled the first load's progress dialog, its result is dropped
					// and no hide, success or failure message is sent.
					if(downType==DOWNLOAD_TYPE_FIRST && mReserveListDownloadDialog!=null && mReserveListDownloadDialog.isCancelled()){
						return;
					}
					if(list==null||list.size()==0){
						mLoadMoreSuccess = false;
						
					}else{
						mLoadMoreSuccess = true;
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
				// Sent for every load type that reaches this point, whether the fetch succeeded or
				// failed.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				if(errorMsg==null){
					mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, downType, 0, list).sendToTarget();
				}else{
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_LIST_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
			
		}.start();
	}
	
	/**
	 * Returns to MemberCenterActivity by starting it under the group id "member", with SINGLE_TOP
	 * added to the intent.
	 */
	private void back(){
		Intent intent = new Intent(getParent(), MemberCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("member", intent);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is handled here and returns true, so Activity's default back handling is not
		// invoked.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
			result = true;
		}else{
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Swaps the parent group's content: every local activity is removed, the container is emptied,
	 * and the decor view of the activity started under index becomes its only child. The parent
	 * must be an ActivityGroup whose window holds home_activitygroup_container, or the casts fail.
	 */
	private void openActivityInGroup(String index, Intent intent) {
		final LinearLayout contrainer = (LinearLayout) ((ActivityGroup) this.getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);

		((ActivityGroup) this.getParent()).getLocalActivityManager()
				.removeAllActivities();
		contrainer.removeAllViews();
		@SuppressWarnings("deprecation")
		Window window = ((ActivityGroup) this.getParent())
				.getLocalActivityManager().startActivity(index, intent);
		View v = window.getDecorView();
		contrainer.addView(v);
	}

	/**
	 * Created on the UI thread during construction, so dialog, list and adapter changes made here
	 * all run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				if(mReserveListDownloadDialog==null){
					mReserveListDownloadDialog = new MyProgressDialog(ReserveListActivity.this);
					mReserveListDownloadDialog.setMessage(getString(R.string.downloading_reserve_list));
				}
				mReserveListDownloadDialog.show();
				break;
				
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if(mReserveListDownloadDialog!=null){
					mReserveListDownloadDialog.hide();
				}
				break;
				
			case MSG_DOWNLOAD_LIST_SUCCESS:
				// A first load or refresh replaces the list; only load-more appends. msg.arg1 is the
				// type the load had when it started. The list is changed here on the UI thread,
				// where the adapter reads it.
				List<ReserveItem> list = (List<ReserveItem>) msg.obj;
				if(list!=null && list.size()>0){
					if(msg.arg1!=DOWNLOAD_TYPE_MORE)
						mReserveList.clear();
					mReserveList.addAll(list);
				}
				// The adapter is created on the first success and wraps mReserveList itself, so
				// later loads only need notifyDataSetChanged.
				if(mReserveList!=null){
					if(mAdapter ==null){
						mAdapter = new ReserveListAdapter(getApplicationContext(), mReserveList);
						mListView.setAdapter(mAdapter);
					}else{
						mAdapter.notifyDataSetChanged();	
					}
				}
				closeDownloadUI();
				break;
				
			case MSG_DOWNLOAD_LIST_FAILED:
				String error = (String)msg.obj;
				// Shows the exception's message; the list keeps whatever it already held.
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();	
				closeDownloadUI();
				break;
				
			default:
				break;
			}
		}

	};

	@Override
	public void onRefresh() {
		
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downloadReserveList(mUserInfo.basic_info.uid, 1, 10);
	}

	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		// Example: with 20 items, page 20/10 + 1 = 3 is requested. With zero items or a count that
		// is not a multiple of ten, such as 15, page 1 is requested instead.
		if(mReserveList==null || mReserveList.size()==0 || mReserveList.size()%10!=0){
			downloadReserveList(mUserInfo.basic_info.uid, 1, 10);
		}else{
			// pages are 1-based, so the next page follows the ones already loaded
			downloadReserveList(mUserInfo.basic_info.uid, mReserveList.size()/10 + 1, 10);
		}
	}
	
	private void closeDownloadUI(){
		// Picks the indicator to end from mDownType as it stands when the handler runs.
		switch (mDownType) {
		case DOWNLOAD_TYPE_FIRST:
			// For the first load, the dialog is hidden again through the handler, after the
			// worker's own hide message.
			mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
			verifyLoadAble();
			
			break;
		case DOWNLOAD_TYPE_REFRESH:
			if(mPullDownView!=null){
				mPullDownView.onRefreshComplete();
				verifyLoadAble();
			}
			break;
			
		case DOWNLOAD_TYPE_MORE:
			if(mPullDownView!=null){
				mPullDownView.onLoadMoreComplete();
				verifyLoadAble();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Allows further pages only when the list is non-empty and holds a whole number of ten-item
	 * pages; after a load-more, that page must also have had items. Example: 30 items after a
	 * refresh enables loading; 25 disables it; 20 after a load-more that returned nothing disables
	 * it.
	 */
	private void verifyLoadAble(){
		if(mReserveList==null || mReserveList.size()==0 || mReserveList.size()%10!=0){
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		}else{
			
			if(mDownType==DOWNLOAD_TYPE_MORE){
				if(mLoadMoreSuccess){
					mPullDownView.setMore(true);
					mPullDownView.setAutoLoadMore(true);
				}else{
					mPullDownView.setMore(false);
					mPullDownView.setAutoLoadMore(false);
				}
			}else{
				
				mPullDownView.setMore(true);
				mPullDownView.setAutoLoadMore(true);
			}
		}
		
		
	}
	
}
