/*
 * Shows a paged list of products from one of three queries, chosen by mComeFrom: a shop's
 * products, a keyword search or a product category. Tapping an item opens that product's detail
 * screen. Pages of 10 are fetched on background threads and posted to mHandler, which appends to
 * mProductionArray or replaces it, depending on the load type captured when the load began.
 * search() can switch the fragment to keyword mode at any time, and later refreshes and load-more
 * calls keep using that keyword. Whether load-more stays offered depends only on whether the list
 * holds a non-zero multiple of 10 items.
 */
package com.obvera.cxtx.ui.phone;

import android.content.Context;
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
import com.obvera.cxtx.ui.phone.adapter.GoodsAdapter;
import com.obvera.cxtx.unit.Production;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 
 * 商品列表
 *
 */
public class FragmentGoodsList extends Fragment implements AdapterView.OnItemClickListener,PullDownListView.OnRefreshListioner {
	private static final int DOWNLOAD_TYPE_FIRST	= 1;
	private static final int DOWNLOAD_TYPE_REFRESH	= 2;
	private static final int DOWNLOAD_TYPE_MORE		= 3;
	private static final int DOWNLOAD_TYPE_SEARCH	= 4;
	
	private static final int MSG_SHOW_DOWNLOAD_PRODUCT 		= 21121;
	private static final int MSG_HIDE_DOWNLOAD_PRODUCT		= 21122;
	private static final int MSG_DOWNLOAD_PRODUCT_SUCCESS	= 21123;
	private static final int MSG_DOWNLOAD_PRODUCT_FAILED	= 21124;
	
	private Context mContext;
	private PullDownListView mPullDownView;
	private ListView mListview;
	private MyProgressDialog mLoadProductDialog;
	private GoodsAdapter mAdapter;
	/**
	 * Shared with the adapter and changed in place, so the adapter sees each update without being
	 * rebuilt.
	 */
	private List<Production> mProductionArray = new ArrayList<Production>();
	private int mDownType;
	/**
	 * Read by each worker when it builds its request, so after search() sets it to 2, later
	 * refresh and load-more pages come from the keyword query.
	 */
	private int mComeFrom;
	private String mShopId;
	private String mProdcutType;
	private String mKeyword;
	
	public FragmentGoodsList(){
	}
	/**
	 * 
	 * @param comeFrom 1：商铺；2：搜索；3：商品分类
	 * @param shopId 当comeFrom = 1 时，此参数有效。
	 * @param productType
	 * @param keyword 当comeFrom = 2 或 3 时，此参数有效。
	 */
	public FragmentGoodsList(int comeFrom,String shopId,String productType,String keyword){
		// Fields are set as well, so they hold before onCreate reads the same values back from the
		// arguments.
		mComeFrom = comeFrom;
		mShopId = shopId;
		mProdcutType = productType;
		mKeyword = keyword;
		mAdapter = null;
		// Kept in the arguments too, so that a fragment the system recreates through the empty
		// constructor loads the same list.
		Bundle args = new Bundle();
		args.putInt("comeFrom", comeFrom);
		args.putString("shopId", shopId);
		args.putString("productType", productType);
		args.putString("keyword", keyword);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When arguments are present they override the fields; with the empty constructor and no
		// arguments, mComeFrom stays 0, the worker's switch makes no request, and a null page is
		// posted that leaves the list unchanged.
		mContext = getActivity().getApplicationContext();
		if(getArguments() != null){
			mComeFrom = getArguments().getInt("comeFrom");
			mShopId = getArguments().getString("shopId");
			mProdcutType = getArguments().getString("productType");
			mKeyword = getArguments().getString("keyword");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_goods_list, container, false);
		mPullDownView = (PullDownListView)view.findViewById(R.id.shop_pull_layout);
		mPullDownView.setRefreshListioner(this);
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		
		// Reset so that updateListView builds a new adapter for the newly inflated ListView.
		mAdapter = null;

		mListview = (ListView) view.findViewById(R.id.listview);
		mListview.setCacheColorHint(0);
		mListview.setOnItemClickListener(this);
		mListview.setDivider(getResources().getDrawable(R.drawable.coupon_list_divider));
		
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_PRODUCT);
		mDownType = DOWNLOAD_TYPE_FIRST;
		downProduct(1);
		return view;
	}

	private void updateListView(){
		if(mProductionArray != null && mProductionArray.size() >= 0 ){
			if(mAdapter == null ){
				mAdapter = new GoodsAdapter(mContext, mProductionArray);
				mListview.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	

	/**
	 * Shows the progress dialog and reloads page 1 as a search; mDownType must be set before
	 * downProduct, which captures it.
	 */
	public void search(String keyword){
		mComeFrom = 2;
		mKeyword = keyword;
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_PRODUCT);
		mDownType = DOWNLOAD_TYPE_SEARCH;
		downProduct(1);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(),ProductDetailActivity.class);
		intent.putExtra("id", mProductionArray.get(position).id);
		startActivity(intent);
		
	}
	private void downProduct(final int page){
		// The load type is taken when the load starts, so a newer load does not change whether
		// this one's page is appended or replaces the list.
		final int downType = mDownType;
		new Thread(){

			@Override
			public void run() {
				String errorMsg = null;
				List<Production> tempList = null ;
				try {
					switch(mComeFrom){
					case 1: // 商铺
						// Shop mode sends an empty keyword, whatever mKeyword holds.
						tempList = CXTXServer.getInstance().getProductionList(mShopId, "4", "",page,10);
						break;
					case 2: // 搜索
						tempList = CXTXServer.getInstance().getProductionList(null, "0", mKeyword,page,10);
						break;
					case 3: // 商品分类
						tempList = CXTXServer.getInstance().getProductionList(null, mProdcutType, mKeyword,page,10);
						break;
					}

					
					// A cancelled dialog drops the result of the load that showed it (first load or
					// search) silently. A refresh or load-more shows no dialog, so a past cancel
					// does not stop it.
					if((downType == DOWNLOAD_TYPE_FIRST || downType == DOWNLOAD_TYPE_SEARCH)
							&& mLoadProductDialog != null && mLoadProductDialog.isCancelled()){
						return;
					}
				} catch (IOException e) {
					// The exception text is used as is; if it is null, the branch below posts a
					// success with a null page, which leaves the list unchanged.
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				}
				if(errorMsg == null){
					// The page goes to the handler, which changes the adapter's list on the UI thread.
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PRODUCT_SUCCESS, downType, 0, tempList);
					msg.sendToTarget();
				}else{
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PRODUCT_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}

		}.start();
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String errorMsg;
			switch(msg.what){
			case MSG_SHOW_DOWNLOAD_PRODUCT:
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
				List<Production> tempList = (List<Production>) msg.obj;
				if(tempList != null ){
					// arg1 carries the load type, not the page: load-more appends, while first
					// load, search and refresh replace, so an empty reply to any of these empties
					// the list.
					if(msg.arg1 == DOWNLOAD_TYPE_MORE){
						mProductionArray.addAll(tempList);
					}else{
						mProductionArray.clear();
						mProductionArray.addAll(tempList);
					}
				}
				updateListView();
				closeDownloadUI();
				break;
			case MSG_DOWNLOAD_PRODUCT_FAILED:
				errorMsg = (String) msg.obj;
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				// A failed search clears the previous results, so they do not stay on screen under
				// the new keyword; other failures keep the list. This tests mDownType at reply
				// time.
				if( mDownType == DOWNLOAD_TYPE_SEARCH && mProductionArray != null && mProductionArray.size() > 0 ){
					mProductionArray.clear();
					if(mAdapter != null ){
						mAdapter.notifyDataSetChanged();
					}
				}
				closeDownloadUI();
				break;
			}
		}
		
	};


	@Override
	public void onRefresh() {
		mDownType = DOWNLOAD_TYPE_REFRESH;
		downProduct(1);
		
	}

	@Override
	public void onLoadMore() {
		// Example: 20 items asks for page 3; an empty or partial list asks for page 1, and since
		// the load type is load-more, that reply is appended.
		mDownType = DOWNLOAD_TYPE_MORE;
		if(mProductionArray == null 
				|| mProductionArray.size() == 0 
				|| mProductionArray.size() % 10 != 0){
			downProduct(1);
		}else{
			downProduct(mProductionArray.size()/10+1);
		}
	}
	
	private void closeDownloadUI(){
		// The indicator is picked from mDownType as it stands when the reply is handled, not from
		// the type captured by the load.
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
		// Only the count matters here: 30 items keeps load-more on, while 0 or 25 turns it off.
		if(mProductionArray == null 
				|| mProductionArray.size() == 0 
				|| mProductionArray.size() % 10 != 0){
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		}else{
			mPullDownView.setMore(true);
			mPullDownView.setAutoLoadMore(true);
		}
	}
	
}
