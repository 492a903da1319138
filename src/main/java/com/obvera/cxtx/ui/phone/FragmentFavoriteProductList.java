/*
 * Shows the user's favorites as a paged pull-down list, either products (type 2) or shops (any
 * other type), and lets a long-press delete one after the user confirms. Each page of 10 is
 * fetched on a background thread, and each delete runs on one too. Worker threads post their
 * results to mHandler, which merges pages into mProductionArray, redraws through updateListView
 * and closes whichever loading indicator mDownType names. The first load starts in onCreateView
 * behind a progress dialog, while refresh and load-more come from the pull-down view's callbacks.
 * Together with the list size, mDownType decides in verifyLoadAble whether load-more stays
 * offered.
 */
package com.obvera.cxtx.ui.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.ProductFavoriteAdapter;
import com.obvera.cxtx.unit.Favorite;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FragmentFavoriteProductList extends Fragment implements AdapterView.OnItemClickListener,PullDownListView.OnRefreshListioner {
	/**
	 * Load kinds stored in mDownType; closeDownloadUI uses them to pick which loading indicator to
	 * close.
	 */
	private static final int DOWNLOAD_TYPE_FIRST	= 1;
	private static final int DOWNLOAD_TYPE_REFRESH	= 2;
	private static final int DOWNLOAD_TYPE_MORE		= 3;
	private static final int DOWNLOAD_TYPE_SEARCH	= 4;
	
	/**
	 * Message codes for mHandler: the worker threads send the download and delete results, and the
	 * UI code sends the show/hide dialog pair.
	 */
	private static final int MSG_SHOW_DOWNLOAD_PRODUCT 		= 21121;
	private static final int MSG_HIDE_DOWNLOAD_PRODUCT		= 21122;
	private static final int MSG_DOWNLOAD_PRODUCT_SUCCESS	= 21123;
	private static final int MSG_DOWNLOAD_PRODUCT_FAILED	= 21124;
	private static final int MSG_DELETED_FAVORITE_SUCCESS	= 21125;
	private static final int MSG_DELETED_FAVORITE_FAILED	= 21126;
	
	private Context mContext;
	private String mUid;
	private PullDownListView mPullDownView;
	private ListView mListview;
	private MyProgressDialog mLoadProductDialog;
	private ProductFavoriteAdapter mAdapter;
	/**
	 * Backing list shared with the adapter; it is changed in place and never reassigned, so the
	 * adapter built in updateListView keeps seeing every change.
	 */
	private List<Favorite> mProductionArray = new ArrayList<Favorite>();
	/**
	 * Kind of the most recently started load; closeDownloadUI reads it again when a reply is
	 * handled, not when that load began.
	 */
	private int mDownType;
	/**
	 * False after a reply that was null or empty; verifyLoadAble uses it to stop offering
	 * load-more once a load-more found nothing.
	 */
	private boolean mLoadMoreSuccess;


	/**
	 * 收藏类型 1：商铺收藏；2商品收藏
	 */
	private int mFavoriteType;
	
	public FragmentFavoriteProductList(String uid,int favoriteType){
		// Fields are also set directly, so they hold before onCreate reads the same values back
		// from the arguments.
		mUid = uid;
		mFavoriteType = favoriteType;
		// 参数随fragment保存，系统用空构造函数重建时从中读回
		Bundle args = new Bundle();
		args.putString("uid", uid);
		args.putInt("type", favoriteType);
		setArguments(args);
	}
	public FragmentFavoriteProductList(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is handed to the adapter and used for toasts, while dialogs are
		// built on getActivity().
		mContext = getActivity().getApplicationContext();
		if (getArguments() != null) {
			mUid = getArguments().getString("uid");
			mFavoriteType = getArguments().getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_goods_list, container, false);
		// A recreated view gets a fresh adapter bound to its new ListView, while mProductionArray
		// keeps its items.
		mAdapter = null;
		mPullDownView = (PullDownListView)view.findViewById(R.id.shop_pull_layout);
		mPullDownView.setRefreshListioner(this);
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);

		mListview = (ListView) view.findViewById(R.id.listview);
		// A zero (transparent) cache colour hint keeps the list from drawing a solid background
		// while it scrolls.
		mListview.setCacheColorHint(0);
		mListview.setOnItemClickListener(this);
		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position is kept in a field because the dialog's button runs later; it is
				// range-checked there, since the list may change before the user confirms.
				mLongItem = position;
				showConfirmDialog();
				return true;
			}
			
		});
		mListview.setOnCreateContextMenuListener(this);
		mListview.setDivider(getResources().getDrawable(R.drawable.coupon_list_divider));
		
		// Posted through the handler, so the dialog shows on the UI thread after the view is
		// returned; mDownType must be set before downProduct, which captures it.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_PRODUCT);
		mDownType = DOWNLOAD_TYPE_FIRST;
		downProduct(1);
		return view;
	}

	/**
	 * Creates the adapter on the first call after a view is built and only notifies it afterwards;
	 * both paths read mProductionArray itself.
	 */
	public void updateListView(){
		if(mProductionArray != null ){
			if(mAdapter == null ){
				mAdapter = new ProductFavoriteAdapter(mContext, mProductionArray,mFavoriteType);
				mListview.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	public int getDataCount(){
		return mProductionArray == null ? 0 : mProductionArray.size();
	}
	/**
	 * Empties the shared list in place and redraws if an adapter exists; the pull-down view's
	 * load-more state is not recomputed here.
	 */
	public void ClearData(){
		if(mProductionArray != null ){
			mProductionArray.clear();
			if(mAdapter != null ){
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	int mLongItem;
	private void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Type 2 is a product favorite; any other value is treated as a shop, here and in
		// onItemClick.
		if(mFavoriteType == 2){
			builder.setMessage("是否从收藏中删除该商品？");
		}else{
			builder.setMessage("是否从收藏中删除该商铺？");
		}
		
		builder.setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mLongItem >= 0 && mLongItem < mProductionArray.size()){
					// Nothing is removed here: deleteFavorite runs on a worker, so this redraw
					// shows the list unchanged, and the item leaves only when
					// MSG_DELETED_FAVORITE_SUCCESS arrives.
					deleteFavorite(mProductionArray.get(mLongItem).id,mFavoriteType);
					updateListView();
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mFavoriteType == 2){
			Intent intent = new Intent(getActivity(),ProductDetailActivity.class);
			intent.putExtra("id", mProductionArray.get(position).id);
			startActivity(intent);
		}else{
			Intent intent = new Intent(getActivity(),ShopHomeActivity.class);
			intent.putExtra("name", mProductionArray.get(position).title);
			intent.putExtra("id", mProductionArray.get(position).id);
			startActivity(intent);
		}
	}
	
	private void downProduct(final int page){
		// Captured now, so the cancel check below applies to this load even if mDownType changes
		// while the request runs.
		final int downType = mDownType;
		new Thread(){

			@Override
			public void run() {
				String errorMsg = null;
				List<Favorite> tempList = null ;
				try {
					// Asks for 10 favorites of the current type on the given page, where page 1 is
					// the first.
					tempList = CXTXServer.getInstance().GetMyFavoriteList(mFavoriteType,page,10,mUid);
					// If the user cancelled the progress dialog, the first load's result is dropped
					// and no message is sent; a later refresh or load-more shows no dialog.
					if(downType == DOWNLOAD_TYPE_FIRST && mLoadProductDialog != null && mLoadProductDialog.isCancelled()){
						return;
					}
				} catch (IOException e) {
					// Each of the three failures is reported with the exception text, or with a
					// fixed connection-failure message when that text is null.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				}
				if(errorMsg == null){
					// The page is handed to the main thread, which alone changes the list.
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PRODUCT_SUCCESS, page, 0, tempList);
					msg.sendToTarget();
				}else{
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PRODUCT_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}

		}.start();
	}
	
	private void deleteFavorite(final String id,final int type){
		new Thread(){
			@Override
			public void run() {
				String errorMsg = null;
				try {
					CXTXServer.getInstance().favorite(id, type, 2, null);
				} catch (IOException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				}
				if(errorMsg == null){
					// Only the id is posted back, and the handler finds the entry by it rather
					// than by position.
					Message msg = mHandler.obtainMessage(MSG_DELETED_FAVORITE_SUCCESS, id);
					msg.sendToTarget();
				}else{
					Message msg = mHandler.obtainMessage(MSG_DELETED_FAVORITE_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
			
		}.start();
	}
	/**
	 * Created without a looper argument, so it is bound to the thread that builds the fragment;
	 * its list changes, redraws and toasts run there.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String errorMsg;
			switch(msg.what){
			case MSG_SHOW_DOWNLOAD_PRODUCT:
				// The dialog is built once and then reused; it is hidden rather than dismissed,
				// which keeps it for the next load.
				if(mLoadProductDialog == null){
					mLoadProductDialog = new MyProgressDialog(getActivity());
					mLoadProductDialog.setMessage(getString(R.string.loading_production));
				}
				mLoadProductDialog.show();
				break;
			case MSG_HIDE_DOWNLOAD_PRODUCT:
				if(mLoadProductDialog != null){
					mLoadProductDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_PRODUCT_SUCCESS:
				List<Favorite> tempList = (List<Favorite>) msg.obj;
				if(tempList == null || tempList.size() == 0 ){
					// A null or empty page marks load-more as exhausted, but the indicator is
					// still closed below.
					mLoadMoreSuccess = false;
				}else{
					// Page 1 (a first load, a refresh, or load-more asking again once a delete
					// has left a partial page) replaces the list, while a later page, which only
					// load-more asks for, is appended. msg.arg1 is the page the load asked for, so
					// a newer load does not change it. An empty page leaves the existing items
					// untouched, so an empty refresh keeps stale entries on screen.
					if(msg.arg1 == 1){
						mProductionArray.clear();
					}
					mProductionArray.addAll(tempList);
					mLoadMoreSuccess = true;
				}
				updateListView();
				closeDownloadUI();
				break;
			case MSG_DOWNLOAD_PRODUCT_FAILED:
				errorMsg = (String) msg.obj;
				// On failure the list is left as it was.
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				closeDownloadUI();
				break;
			case MSG_DELETED_FAVORITE_FAILED:
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case MSG_DELETED_FAVORITE_SUCCESS:
				String id = (String) msg.obj;
				// Matching by id means a delete that finishes after a reload still drops the right
				// entry, or drops nothing if that entry is already gone.
				for(int i=0;i<mProductionArray.size();i++){
					if(mProductionArray.get(i).id.equals(id)){
						mProductionArray.remove(i);
						updateListView();
					}
				}
				break;
			}
		}
		
	};

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// Runs without the progress dialog; the pull-down view's own indicator is closed in
		// closeDownloadUI.
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downProduct(1);
		
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		if(mProductionArray == null 
				|| mProductionArray.size() == 0 
				|| mProductionArray.size() % 10 != 0){
			downProduct(1);
		}else{
			// Page size is fixed at 10, so a full list of 20 items asks for page 3. Any count that
			// is not a multiple of 10 restarts at page 1, which then replaces the list.
			downProduct(mProductionArray.size()/10+1);
		}
	}
	
	private void closeDownloadUI(){
		// The indicator is picked from mDownType as it stands when the reply is handled: first
		// loads hide the progress dialog, while refresh and load-more tell the pull-down view they
		// finished.
		switch(mDownType){
		case DOWNLOAD_TYPE_FIRST:
		case DOWNLOAD_TYPE_SEARCH:
			mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_PRODUCT);
			verifyLoadAble();
			break;
		case DOWNLOAD_TYPE_REFRESH:
			if(mPullDownView != null){
				mPullDownView.onRefreshComplete();
				verifyLoadAble();
			}
			break;
		case DOWNLOAD_TYPE_MORE:
			if(mPullDownView != null){
				mPullDownView.onLoadMoreComplete();
				verifyLoadAble();
			}
			break;
		}
	}
	private void verifyLoadAble() {
		// Example: 30 items after a successful load keeps load-more on; 25 items, or 30 after a
		// load-more that returned nothing, turns it off.
		if(mProductionArray == null 
				|| mProductionArray.size() == 0 
				|| mProductionArray.size() % 10 != 0
				|| mDownType == DOWNLOAD_TYPE_MORE && !mLoadMoreSuccess){
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		}else{
			mPullDownView.setMore(true);
			mPullDownView.setAutoLoadMore(true);
		}
	}
	
}
