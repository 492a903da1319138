/*
 * Shows a list of shops, either for one floor or for a keyword search, ten per page, inside a
 * pull-down list that supports refresh and load-more. Each load sets mDownType and calls
 * downloadStoreList, whose thread fetches one page and posts the result to mHandler. The handler
 * merges the page into mShopList, updates the adapter and calls closeDownloadUI, which hides the
 * progress dialog and uses the list size to decide whether more pages may exist. Back navigation
 * swaps the content of the parent ActivityGroup, except when a system search opened the screen, in
 * which case it simply finishes.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.ShopListAdapter;
import com.obvera.cxtx.unit.Shop;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 楼层商铺列表
 */
public class ShopListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListioner {
	//文字
	private TextView mTitleTextView;
	private Button mBackBtn;
	private EditText mSearchEdit;
	private Button mSearchBtn;
	private Button mDeleteBtn;
	//加载
	private MyProgressDialog mShoplistDownloadDialog;
	//其他
	private PullDownListView mPullDownView;
	private ListView mListView;
	private ShopListAdapter mAdapter;
	
	/**
	 * Changed only on the UI thread, by the handler. The download threads lock on this list, so
	 * they run one at a time.
	 */
	private List<Shop> mShopList = new ArrayList<Shop>();
	/**
	 * Floor number sent to the server; every search sets it to 0, so refresh and load-more after a
	 * search send the same type and keyword again.
	 */
	private int mType;
	/**
	 * The keyword of the last search, which refresh and load-more keep; empty for a floor.
	 */
	private String mKeyword = "";
	/**
	 * Set once a search intent has reached this activity; from then on the back button finishes
	 * the activity instead of switching the group's content.
	 */
	private boolean mComeSearch = false;
	
	private static final int MSG_SHOW_DOWNLOAD_SHOPLIST = 21111;
	private static final int MSG_HIDE_DOWNLOAD_SHOPLIST = 21112;
	private static final int MSG_DOWNLOAD_SHOPLIST_SUCCESS = 21113;
	private static final int MSG_DOWNLOAD_SHOPLIST_FAILED = 21114;
	// 下载商铺列表
	private static final int DOWNLOAD_TYPE_FIRST = 1;
	private static final int DOWNLOAD_TYPE_REFRESH = 2;
	private static final int DOWNLOAD_TYPE_MORE = 3;
	private static final int DOWNLOAD_TYPE_SEARCH = 4;
	/**
	 * Type of the load in progress; closeDownloadUI and the failure branch of the handler read it,
	 * while the success branch uses the type copied into msg.arg1.
	 */
	private int mDownType;
	
	
	/**
	 * Runs on the UI thread, so every change to the dialog, mShopList and the adapter happens
	 * here.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOAD_SHOPLIST:
				// The dialog is built once and reused; hiding it rather than dismissing it keeps
				// it for the next load.
				if(mShoplistDownloadDialog == null){
					mShoplistDownloadDialog = new MyProgressDialog(ShopListActivity.this);
					mShoplistDownloadDialog.setMessage(getString(R.string.downloading_shop_list));
				}
				mShoplistDownloadDialog.show();
				break;

			case MSG_HIDE_DOWNLOAD_SHOPLIST:
				if(mShoplistDownloadDialog != null){
					mShoplistDownloadDialog.hide();
					
				}
				break;

			case MSG_DOWNLOAD_SHOPLIST_SUCCESS:
				List<Shop> tempList = (List<Shop>) msg.obj;
				// A null page leaves the current entries as they are.
				if (tempList != null) {
					// Load-more appends the new page. First load, refresh and search replace the
					// list. msg.arg1 is the type the download had when it started.
					if (DOWNLOAD_TYPE_MORE == msg.arg1) {
						mShopList.addAll(tempList);
					} else {
						mShopList.clear();
						mShopList.addAll(tempList);
					}
				}
				if(mShopList != null){
					// The adapter is created on the first successful load and given mShopList, so
					// later loads only call notifyDataSetChanged.
					if(mAdapter == null){
						mAdapter = new ShopListAdapter(getApplicationContext(), mShopList);
						mListView.setAdapter(mAdapter);
						if(mPullDownView != null){
							mPullDownView.setAdatper(mAdapter);
						}
					}else{
						mAdapter.notifyDataSetChanged();
					}
				}
				// A search started from a floor list replaces the floor title with the search
				// title.
				if (mDownType == DOWNLOAD_TYPE_SEARCH) {
					mTitleTextView
							.setText(getString(R.string.search_shop));
				}
				closeDownloadUI();
				break;
			case MSG_DOWNLOAD_SHOPLIST_FAILED:
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				// A failed search clears the earlier results so they are not shown under the new
				// keyword.
				if (mDownType == DOWNLOAD_TYPE_SEARCH && mShopList != null
						&& mShopList.size() > 0) {
					mShopList.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				closeDownloadUI();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Ends the loading state for mDownType and sets whether more pages may follow. Only a full
	 * last page, meaning a size that is a nonzero multiple of 10, can have a successor: 20 shops
	 * keep load-more on, while 23 or 0 turn it off.
	 */
	private void closeDownloadUI() {
		switch (mDownType) {
		case DOWNLOAD_TYPE_FIRST:
		// First load and search have no break, so after queuing the dialog hide they also run the
		// refresh steps below.
		case DOWNLOAD_TYPE_SEARCH:
			// Queued from inside the handler, so the hide runs after the current message finishes.
			mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_SHOPLIST);
		case DOWNLOAD_TYPE_REFRESH:
			if (mPullDownView != null) {
				mPullDownView.onRefreshComplete();
				if((mShopList != null && mShopList.size()!=0 && mShopList.size()%10 == 0)){
					mPullDownView.setMore(true);
					mPullDownView.setAutoLoadMore(true);
				}else if((mShopList != null && mShopList.size()!=0 && mShopList.size()%10 != 0 )||(mShopList.size()==0)){
					mPullDownView.setMore(false);
					mPullDownView.setAutoLoadMore(false);
				}
			}
			break;
		case DOWNLOAD_TYPE_MORE:
			if (mPullDownView != null) {
				mPullDownView.onLoadMoreComplete();
				if(((mShopList != null && mShopList.size()!=0 && mShopList.size()%10 != 0 )||(mShopList.size()==0))){
					mPullDownView.setMore(false);
					mPullDownView.setAutoLoadMore(false);
					return;
				}else{
					// Only setMore is turned back on here; auto load-more is left as it was, and
					// only the first-load and refresh path enables it again.
					mPullDownView.setMore(true);
				}
			}
			
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_store_list);
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		mPullDownView=(PullDownListView)findViewById(R.id.shop_pull_layout);
		mPullDownView.setRefreshListioner(this);
		// Load-more starts enabled, before any list size is known.
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		mListView = mPullDownView.mListView;
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mSearchBtn = (Button) findViewById(R.id.search_btn);
		mDeleteBtn = (Button) findViewById(R.id.search_deleted);
		mSearchBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mSearchEdit.getText().toString().trim().equals("")) {
					mDeleteBtn.setVisibility(View.GONE);
				} else {
					mDeleteBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// A system search intent starts a search at once. Otherwise the floor number (default 1)
		// and the title come from the extras, so floor 3 with title "A" shows "3F A".
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mComeSearch = true;
			doSearchQuery(getIntent());
			mTitleTextView.setText(getString(R.string.search_shop));
		} else {
			mType = getIntent().getIntExtra("floor", 1);
			String title = getIntent().getStringExtra("title");
			mTitleTextView.setText(mType + "F " + title);
			mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_SHOPLIST);
			mDownType = DOWNLOAD_TYPE_FIRST;
			downloadStoreList(mType, "", 1);
		}
	}
	@Override
	public void onRefresh() {
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downloadStoreList(mType, mKeyword, 1);
	}

	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		// Uses the same page rule as closeDownloadUI. A size that is not a multiple of 10 means
		// the end was reached, so no request is sent. A full list asks for the next page, so 20
		// shops request page 3, and an empty list starts again from page 1.
		if (mShopList != null && mShopList.size() != 0 && mShopList.size()%10 != 0) {
			mPullDownView.onLoadMoreComplete();
			mPullDownView.setMore( false);
			mPullDownView.setAutoLoadMore(false);
		} else if(mShopList != null && mShopList.size()!=0 && mShopList.size()%10 == 0){
			downloadStoreList(mType, mKeyword, mShopList.size() / 10 + 1);
		}else{
			downloadStoreList(mType, mKeyword, 1);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			mComeSearch = true;
			doSearchQuery(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is only hidden between loads, so it is dismissed here to release its window.
		if (mShoplistDownloadDialog != null) {
			mShoplistDownloadDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			if (mComeSearch) {
				finish();
			} else {
				back();
			}
			break;
		case R.id.search_btn:
			Config.hideSoftInputKeyboard(ShopListActivity.this);
			// Blank input is ignored. A search resets the floor to 0 and keeps the keyword for
			// refresh and load-more, then loads page 1.
			String searchText = mSearchEdit.getText().toString().trim();
			if (!searchText.equals("")) {
				mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_SHOPLIST);
				mDownType = DOWNLOAD_TYPE_SEARCH;
				mType = 0;
				mKeyword = searchText;
				downloadStoreList(0,searchText, 1);
			}
			break;
		case R.id.search_deleted:
			if (mSearchEdit != null) {
				mSearchEdit.setText("");
			}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the clicked shop's home screen with its title and id; position indexes mShopList
		// directly.
		Intent intent = new Intent(this,ShopHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("name", mShopList.get(position).title);
		intent.putExtra("id", mShopList.get(position).id);
		startActivity(intent);
	}
	
	/**
	 * 根据类型下载商家
	 * @param type
	 */
	private void downloadStoreList(final int type,final String keyword , final int page) {
		// The network call runs off the UI thread. Results reach the UI only through mHandler, which
		// alone changes mShopList. The load type is taken when the download starts.
		final int downType = mDownType;
		new Thread() {
			public void run() {
				synchronized (mShopList) {
					String errorMsg = null;
					List<Shop> tempList = null;
					try {
						tempList = CXTXServer.getInstance()
								.downShopList(type,keyword , page, 10);
						// Once the user cancels the progress dialog, the result of the load that
						// showed it (first load or search) is dropped. No success or failure
						// message is sent, so the dialog and the pull-down state are left as they
						// are. A refresh or load-more shows no dialog, so a past cancel does not
						// stop it.
						if ((downType == DOWNLOAD_TYPE_FIRST || downType == DOWNLOAD_TYPE_SEARCH)
								&& mShoplistDownloadDialog != null
								&& mShoplistDownloadDialog.isCancelled()) {
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// Each failure keeps only the exception message, which the handler shows
						// as a toast.
						errorMsg = e.getMessage();
					} catch (CXTXNetException e) {
						e.printStackTrace();
						errorMsg = e.getMessage();
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = e.getMessage();
					}
					if (errorMsg == null) {
						// The success message carries downType in arg1, so the handler can tell
						// load-more from a replacing load even if mDownType has changed since the
						// download started.
						Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_SHOPLIST_SUCCESS, downType, 0, tempList);
						msg.sendToTarget();
					} else {
						Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_SHOPLIST_FAILED, errorMsg);
						msg.sendToTarget();
					}
				}
			}
		}.start();
	}
	
	private void back() {
		// Returns to the store category screen by replacing this activity's content in the parent
		// group under the id "store".
		Intent intent = new Intent(getParent(), StoreCategoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("store", intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Outside a search, the back key moves back within the group instead of finishing; after a
		// search, default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mComeSearch) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 切换子Activity
	 * 
	 * @param index
	 * @param intent
	 */
	private void openActivityInGroup(String index, Intent intent) {
		// Needs getParent() to be an ActivityGroup whose window holds the container view. Every
		// local activity is removed, this one included, before the new activity's decor view goes
		// into the container.
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup) getParent()).getLocalActivityManager()
				.removeAllActivities();
		contrainer.removeAllViews();
		Window window = ((ActivityGroup) getParent())
				.getLocalActivityManager()
				.startActivity(index, intent);
		View view = window.getDecorView();
		contrainer.addView(view);
	}
	
	private void doSearchQuery(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		// Saves the query to the recent search suggestions, then runs the search the same way as
		// the search button, showing the dialog and requesting page 1.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"SuggestionProvider", 1);
		suggestions.saveRecentQuery(query, null);
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_SHOPLIST);
		mDownType = DOWNLOAD_TYPE_SEARCH;
		mType = 0;
		mKeyword = query;
		downloadStoreList(0,query, 1);
	}
	
}
