/*
 * Hosts five tab screens in one window: each tab is a child activity started through the group's
 * local activity manager, and its decor view is swapped into a single LinearLayout container.
 * mCurTab holds the view id of the selected tab image and drives both startTabActivity and
 * setTabBackground; the "tab_id" intent extra can preset it before the first tab loads. onCreate
 * also records connectivity in Config.netWorkConnected and keeps it current through a broadcast
 * receiver, which is registered until onDestroy. A background thread fetches remote version info
 * and posts to a main-thread Handler, which compares it with the installed versionName and may
 * offer an update that starts UpdateService.
 */
package com.obvera.cxtx.ui.phone;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.LatestAppVersion;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.UpdateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HomeActivity extends ActivityGroup implements View.OnClickListener {

	/**
	 * These five ids name the top-level child activities in the local activity manager; isTopLevel
	 * and dispatchKeyEvent treat any other current id as a screen nested inside a tab.
	 */
	public final static String INDEX = "index";
	public final static String MALL = "mall";
	public final static String SERVICE = "service";
	public final static String MEMBER = "member";
	public final static String MORE = "more";
	
	public final static String ACTIVITY_LIST = "activity_list";
	public final static String COUPON_LIST = "coupon_list";
	public final static String MALL_COUPON = "mall_coupon";
	public final static String SHOP_LIST = "shop_list";
	public final static String SHOPPINGCAR_LIST = "shoppingcar_list";
	public final static String ORDER_LIST = "order_list";
	public final static String RESERVE_LIST = "reserve_list";
	public final static String FAVORITE = "favorite";
	public final static String STORE_LIST = "store";
	public final static String SERVICE_NOTICE = "service_notice";
	
	private LatestAppVersion appInfo = null;
	/**
	 * Sent by getRemoteVersion only when the fetch threw nothing.
	 */
	private static final int MSG_GET_VERSION_SUCCESS = 1;
	/**
	 * Both start at 1.0, so with no package info and no remote data the test 1.0 > 1.0 is false
	 * and no prompt appears.
	 */
	double localVersion = 1.0, remoteVersion = 1.0;

	private ImageView mIndexMenu;
	private ImageView mMallMenu;
	private ImageView mServiceMenu;
	private ImageView mMemberCenterMenu;
	private ImageView mMoreMenu;
	
	private LinearLayout mContainer;

	/**
	 * Holds the view id of the selected tab image and is compared against each TabItem's view id.
	 */
	private int mCurTab = R.id.index_layout;
	
	public List<TabItem> mTabViewList = new ArrayList<TabItem>();
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there, where
	 * checkVersion may show a dialog. msg.obj is not read, because checkVersion uses the appInfo
	 * field directly.
	 */
	private Handler mHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			  switch(msg.what){
			  case MSG_GET_VERSION_SUCCESS:
				  checkVersion();
				  break;
			  }
		 }
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() { 
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){  
                updateNetConnected();  
            }  
        }  
  	}; 
  	
	private void registerNetWorkMonitor(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        registerReceiver(mReceiver, intentFilter); 
	}
	
	private void updateNetConnected(){
		 ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo ni = manager.getActiveNetworkInfo();
		 // getActiveNetworkInfo returns null when no network is active, which counts as
		 // disconnected.
		 boolean isNetConnect = (ni != null && ni.isConnected())?true:false;   
		 Config.netWorkConnected = isNetConnect;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_home);
		
		// Sets the flag once up front, so it holds a value even before the receiver handles any
		// broadcast.
		updateNetConnected();
		registerNetWorkMonitor();
		
		// Must run before startTabActivity below, so an incoming "tab_id" selects the first tab
		// that is shown.
		handleIntent();
		
		mContainer = (LinearLayout) findViewById(R.id.home_activitygroup_container);
		mIndexMenu = (ImageView) findViewById(R.id.index_layout);
		mMallMenu = (ImageView) findViewById(R.id.mall_layout);
		mServiceMenu = (ImageView) findViewById(R.id.service_layout);
		mMemberCenterMenu = (ImageView) findViewById(R.id.member_center_layout);
		mMoreMenu = (ImageView) findViewById(R.id.more_layout);
		
		// setTabBackground matches entries by view id, so the order of this list does not matter.
		mTabViewList.add(new TabItem(mIndexMenu, R.drawable.tab_index_normal, R.drawable.tab_index_selected));
		mTabViewList.add(new TabItem(mMallMenu, R.drawable.tab_mall_normal, R.drawable.tab_mall_selected));
		mTabViewList.add(new TabItem(mServiceMenu, R.drawable.tab_dating_normal, R.drawable.tab_dating_selected));
		mTabViewList.add(new TabItem(mMemberCenterMenu, R.drawable.tab_member_normal, R.drawable.tab_member_selected));
		mTabViewList.add(new TabItem(mMoreMenu, R.drawable.tab_more_normal, R.drawable.tab_more_selected));

		mIndexMenu.setOnClickListener(this);
		mMallMenu.setOnClickListener(this);
		mServiceMenu.setOnClickListener(this);
		mMemberCenterMenu.setOnClickListener(this);
		mMoreMenu.setOnClickListener(this);

		// Returns at once; any update dialog appears later, after the tabs are already showing.
		getRemoteVersion();
		
		startTabActivity();
		setTabBackground();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerNetWorkMonitor in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	public void checkVersion(){
		try {
			PackageInfo packageInfo = this.getApplicationContext()
			.getPackageManager().
			getPackageInfo(this.getPackageName(), 0);
			// versionName must parse as a decimal number; for example, "1.5" gives 1.5 and is then
			// compared with the remote version.
			localVersion = Double.valueOf(packageInfo.versionName);
			Config.app_version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (appInfo != null) {
			remoteVersion = appInfo.version;
		}

		// Only type 3 triggers the prompt, and not on a finishing activity. The remote value is
		// used only when appInfo was received.
		if (remoteVersion > localVersion) {
			if (appInfo.type == 3 && !isFinishing()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
				alert.setTitle(R.string.version_check_title)
						.setMessage(R.string.version_check_message)
						.setPositiveButton(R.string.version_check_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 启动更新服务
										Intent updateIntent = new Intent(HomeActivity.this, UpdateService.class);
										// UpdateService receives the app's display name and the
										// download url taken from the remote version info.
										updateIntent.putExtra("app_name", HomeActivity.this.getResources().getString(R.string.app_name));
										updateIntent.putExtra("url", appInfo.url);
										startService(updateIntent);
									}
								})
						.setNegativeButton(R.string.version_check_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 取消
										dialog.dismiss();
									}
								});
				alert.create().show();
			}
		}
	}

	public void getRemoteVersion() {
		Log.d("VersionCheck", "-----getRemoteVersion");
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// The field is written on this worker thread and read later on the main thread
					// by checkVersion after the message arrives.
					appInfo = CXTXServer.getInstance().versionCheck(3);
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
				
				// On any of the three failures no message is sent, so checkVersion never runs and
				// no prompt appears.
				if(errorMsg == null){
					 // 获取成功，通知主线程检查版本
					 Message msg = mHandler.obtainMessage(MSG_GET_VERSION_SUCCESS);
					 msg.obj = appInfo;
					 mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void handleIntent() {
		// -1 means no tab was requested. Any other value is used as it stands; if it matches none
		// of the five layout ids, startTabActivity adds nothing and the container stays empty.
		int tab_id = getIntent().getIntExtra("tab_id", -1);
		if (tab_id != -1) {
			mCurTab = tab_id;
		}
	}

	@Override
	public void onClick(View v) {
		
		// A click from any view other than the five tab images falls back to the index tab.
		int menuId = R.id.index_layout;
		switch (v.getId()) {
		case R.id.index_layout:
			menuId = R.id.index_layout;
			break;
		case R.id.mall_layout:
			menuId = R.id.mall_layout;
			break;
		case R.id.service_layout:
			menuId = R.id.service_layout;
			break;
		case R.id.member_center_layout:
			menuId = R.id.member_center_layout;
			break;
		case R.id.more_layout:
			menuId = R.id.more_layout;
			break;
		}
		
		// A tab reloads on a switch, or when the user taps the current tab while a nested screen
		// is showing. For example, if the mall tab is selected and the current id is a nested
		// screen's id, tapping mall restarts the mall root; tapping it again at the root does
		// nothing.
		if (mCurTab != menuId || (mCurTab == menuId && !isTopLevel())) {
			mCurTab = menuId;
			startTabActivity();
			setTabBackground();
		}
	}

	private void startTabActivity() {

		// Each case clears the container first, so only one child decor view is ever attached,
		// then starts the tab's activity under its fixed id.
		switch (mCurTab) {
		case R.id.index_layout:
			mContainer.removeAllViews();
			mContainer.addView(getLocalActivityManager()
					.startActivity(INDEX,
							new Intent(this, IndexActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;
		case R.id.mall_layout:
			mContainer.removeAllViews();
			mContainer.addView(getLocalActivityManager()
					.startActivity(MALL,
							new Intent(this, CXTXMallActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;
		case R.id.service_layout:
			mContainer.removeAllViews();
			mContainer.addView(getLocalActivityManager()
					.startActivity(
							SERVICE,
							new Intent(this, ServiceLobbyActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;
		case R.id.member_center_layout:
			mContainer.removeAllViews();
			mContainer.addView(getLocalActivityManager()
					.startActivity(
							MEMBER,
							new Intent(this, MemberCenterActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;
		case R.id.more_layout:
			mContainer.removeAllViews();
			mContainer.addView(getLocalActivityManager()
					.startActivity(MORE,
							new Intent(this, MoreActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView());
			break;
		}
	}
	
	private void setTabBackground(){

		TabItem item;
		// Exactly the item whose view id equals mCurTab gets its selected image; every other item
		// is reset to its normal image.
		for(int i=0;i<mTabViewList.size();i++){
			item = mTabViewList.get(i);
			if(item.view.getId() == mCurTab){
				item.view.setImageResource(item.selectedbg);
			}else{
				item.view.setImageResource(item.normalbg);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled by the group only while a nested screen, not a tab root, is current. In
		// that case the key-down is passed to the current child's onKeyDown and consumed here; at
		// a tab root it falls through to default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !getLocalActivityManager().getCurrentId().equals(INDEX) 
				&& !getLocalActivityManager().getCurrentId().equals(MALL)
				&& !getLocalActivityManager().getCurrentId().equals(SERVICE)
				&& !getLocalActivityManager().getCurrentId().equals(MEMBER)
				&& !getLocalActivityManager().getCurrentId().equals(MORE)) {
			
			getLocalActivityManager().getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, event);
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private boolean isTopLevel(){
		// True when the current child was started under one of the five tab ids.
		return (getLocalActivityManager().getCurrentId().equals(INDEX) 
				|| getLocalActivityManager().getCurrentId().equals(MALL)
				|| getLocalActivityManager().getCurrentId().equals(SERVICE)
				|| getLocalActivityManager().getCurrentId().equals(MEMBER)
				|| getLocalActivityManager().getCurrentId().equals(MORE));
	}
	
	/**
	 * Links a tab image to its normal and selected drawable resource ids.
	 */
	public class TabItem{
		
		public ImageView view;
		public int normalbg;
		public int selectedbg;
		
		public TabItem(ImageView view,int normal,int selected){
			this.view = view;
			this.normalbg = normal;
			this.selectedbg = selected;
		}
	}
}
