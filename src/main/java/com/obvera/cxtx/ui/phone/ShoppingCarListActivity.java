/*
 * Shows the user's shopping cart as a paged pull-down list inside a parent ActivityGroup, with
 * pull-to-refresh, load-more, deleting one item by long press, and clearing the whole cart. Each
 * network call runs on a new Thread and reports back only through mHandler messages, so the list,
 * adapter and dialog change on the main thread. A download reads mDownType when it starts and
 * carries that value in its success message, which decides whether the page replaces or extends
 * the list. closeDownloadUI then ends the matching progress indicator, and verifyLoadAble uses the
 * list size to decide whether more pages may exist.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.ShoppingCarListAdapter;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ShoppingCarListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		PullDownListView.OnRefreshListioner {

	/**
	 * Message codes for mHandler: worker threads send them and handleMessage acts on them on the
	 * main thread. MSG_HIDE_DOWNLOADING_DIALOG is also sent after the clear requests, because
	 * every progress state uses the same dialog.
	 */
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_LIST_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_LIST_FAILED = 4;
	private static final int MSG_SHOW_CLEARING_DIALOG = 5;
	private static final int MSG_SHOW_CLEAR_SUCCESS = 6;
	private static final int MSG_SHOW_CLEAR_FAILED = 7;
	private static final int MSG_SHOW_CLEARING_ITEM_DIALOG = 8;
	private static final int MSG_SHOW_CLEAR_ITEM_SUCCESS = 9;

	/**
	 * The item last tapped or long-pressed. The delete-item thread reads its fields once the user
	 * confirms.
	 */
	private ShoppingCarItem mCurrentItem;
	private Button mBackBtn;
	private ListView mListView;
	private PullDownListView mPullDownView;
	private ImageView mDeleteBtn;

	/**
	 * Backing list shared with the adapter by reference. Only handleMessage changes it, either
	 * replacing it with a page of up to 10 items or appending one.
	 */
	private List<ShoppingCarItem> mShoppingCarList = new ArrayList<ShoppingCarItem>();
	private ShoppingCarListAdapter mAdapter;
	/**
	 * One progress dialog reused for loading, clearing everything and clearing one item.
	 * handleMessage creates it lazily, and onStop drops it, so the next show builds a new one.
	 */
	private MyProgressDialog mShoppingCarDownloadDialog;
	private UserInfo mUserInfo;

	/**
	 * Records why the current download started. closeDownloadUI uses it to pick which indicator to
	 * close. Each download takes it when it starts and hands it to its success message, which
	 * decides from that whether to append or replace.
	 */
	private static final int DOWNLOAD_TYPE_FIRST = 1;
	private static final int DOWNLOAD_TYPE_REFRESH = 2;
	private static final int DOWNLOAD_TYPE_MORE = 3;

	/**
	 * Set before each downloadShoppingCarList call. closeDownloadUI reads its current value when a
	 * result arrives.
	 */
	private int mDownType;
	/**
	 * Set by the download's success message. It is false when the last response had no items,
	 * which turns off further load-more after a DOWNLOAD_TYPE_MORE request.
	 */
	private boolean mLoadMoreSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcar);
		initView();
		// The dialog is shown through the handler, so it appears after onCreate returns. initView
		// must already have run, because it sets mUserInfo and mPullDownView.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		mDownType = DOWNLOAD_TYPE_FIRST;
		// The first load asks for page index 1 with a page size of 10.
		downloadShoppingCarList(mUserInfo.basic_info.uid, 1, 10);
	}

	@Override
	protected void onStop() {
		// Dismissed and nulled so the stopped activity keeps no showing dialog. Any later show
		// message creates a fresh one.
		if (mShoppingCarDownloadDialog != null) {
			mShoppingCarDownloadDialog.dismiss();
			mShoppingCarDownloadDialog = null;
		}
		super.onStop();
	}

	private void closeDownloadUI() {
		// A first load hides the dialog by message. A refresh or load-more ends the pull-down
		// view's own indicator and only then re-checks load-more, and it skips that check when
		// mPullDownView is null.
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

	private void verifyLoadAble() {
		// Load-more stays on only when the size is a nonzero multiple of 10. After a load-more,
		// that request must also have returned items. For example, 20 items after a refresh enable
		// it, 13 items disable it, and 20 items after an empty load-more disable it.
		if (mShoppingCarList == null || mShoppingCarList.size() == 0) {
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		} else if (mShoppingCarList.size() % 10 == 0
				&& (mDownType != DOWNLOAD_TYPE_MORE || mLoadMoreSuccess)) {
			mPullDownView.setMore(true);
			mPullDownView.setAutoLoadMore(true);
		} else {
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(false);
		}
	}

	public void initView() {

		mBackBtn = (Button) findViewById(R.id.shoppingcar_back);
		mBackBtn.setOnClickListener(this);

		mDeleteBtn = (ImageView) findViewById(R.id.shoppingcar_delete);
		mDeleteBtn.setOnClickListener(this);

		mPullDownView = (PullDownListView) findViewById(R.id.shoppingcar_pull_layout);
		mPullDownView.setRefreshListioner(this);

		// The ListView held inside the pull-down view. The item listeners and the adapter are
		// attached to it.
		mListView = mPullDownView.mListView;

		// Load-more starts enabled, and verifyLoadAble adjusts it once the first result arrives.
		mPullDownView.setMore(true);
		mPullDownView.setAutoLoadMore(true);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setDivider(getResources().getDrawable(
				R.drawable.coupon_list_divider));

		// Every request in this class sends this user's basic_info.uid, so every later call
		// depends on this value being non-null.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCurrentItem = mShoppingCarList.get(position);

		Intent intent = new Intent(this, ShoppingActivity.class);
		// The whole item is passed to ShoppingActivity under the extra key "item".
		intent.putExtra("item", mCurrentItem);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shoppingcar_back:
			back();
			break;

		case R.id.shoppingcar_delete:
			// The confirmation appears only when the list has items, so an empty cart ignores the
			// delete button.
			if (mShoppingCarList.size() > 0) {
				showConfirmDialog();
			}
			break;
		}
	}

	private void showConfirmDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.shopping_car_clear_all)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The worker thread never touches views. It only posts messages in
								// this order: show the clearing dialog, hide it, then success or
								// failure.
								new Thread() {

									SucceedResponse res = null;
									String errorMsg = null;

									@Override
									public void run() {
										mHandler.sendEmptyMessage(MSG_SHOW_CLEARING_DIALOG);
										try {
											// Sends the user id with code 3 and empty item fields.
											// Success is judged only by whether an exception was
											// thrown.
											res = CXTXServer
													.getInstance()
													.updateShoppingCar(
															mUserInfo.basic_info.uid,
															null, 3, null,
															null, null, 0.0, 0,
															0.0, null);
										} catch (IOException e) {
											e.printStackTrace();
											// The exception's message, or a fixed fallback text
											// when it is null, later appears as a toast through
											// MSG_SHOW_CLEAR_FAILED.
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										} catch (CXTXNetException e) {
											e.printStackTrace();
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										} catch (JSONException e) {
											e.printStackTrace();
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										}
										// Hides the shared dialog, which at this point shows the
										// clearing text.
										mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
										if (errorMsg == null) {
											mHandler.sendEmptyMessage(MSG_SHOW_CLEAR_SUCCESS);
										} else {
											Message msg = mHandler
													.obtainMessage(
															MSG_SHOW_CLEAR_FAILED,
															errorMsg);
											msg.sendToTarget();
										}
									}
								}.start();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void downloadShoppingCarList(final String uid,
			final int page_index, final int page_size) {
		// Snapshot of mDownType taken at call time and sent as arg1. A later change to mDownType
		// therefore does not alter whether this page appends or replaces.
		final int downType = mDownType;
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				List<ShoppingCarItem> tempList = null;
				try {
					// A blocking call on the worker thread. The page index is 1-based, as every
					// caller passes it.
					tempList = CXTXServer
							.getInstance().downShoppingCarList(uid, page_index,
									page_size);
					// If the user cancelled the loading dialog, the result of the load that showed it
					// is dropped and no message is sent. In that case closeDownloadUI does not run for
					// this request.
					if (downType == DOWNLOAD_TYPE_FIRST && mShoppingCarDownloadDialog != null
							&& mShoppingCarDownloadDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Keeps the raw exception message, because handleMessage compares it with the
					// shopping_car_no_item string to detect an empty cart.
					errorMsg = e.getMessage();
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				// Sent for every download type. The handler hides the dialog only if one exists.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				if (errorMsg == null) {
					// The page goes to the main thread, which puts it into the list.
					mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, downType, 0, tempList).sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_DOWNLOAD_LIST_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();

	}

	private void back() {
		// The intent is built against the parent group, and the SINGLE_TOP flag is added.
		Intent intent = new Intent(getParent(), MemberCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// "member" is the id under which the group's LocalActivityManager starts the member
		// center.
		openActivityInGroup("member", intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is always consumed and routed to back(), so the system never finishes
			// this activity directly.
			handled = true;
			back();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void openActivityInGroup(String index, Intent intent) {

		// getParent() must be an ActivityGroup whose window contains home_activitygroup_container,
		// or the cast fails.
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup) getParent()).getLocalActivityManager()
				.removeAllActivities();
		// Old children are removed from the manager and the container first. Only then is the new
		// activity started and its decor view attached, so just one child view shows.
		contrainer.removeAllViews();
		Window subActivity = ((ActivityGroup) getParent())
				.getLocalActivityManager().startActivity(index, intent);
		View childView = subActivity.getDecorView();
		contrainer.addView(childView);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		mCurrentItem = mShoppingCarList.get(position);
		showItemConfirmDialog();
		// The long press is consumed, so no item click follows it.
		return true;
	}

	private void showItemConfirmDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.shopping_car_clear_item)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {

									SucceedResponse res = null;
									String errorMsg = null;

									@Override
									public void run() {
										mHandler.sendEmptyMessage(MSG_SHOW_CLEARING_ITEM_DIALOG);
										try {
											// Sends code 2 together with every field of
											// mCurrentItem.
											res = CXTXServer
													.getInstance()
													.updateShoppingCar(
															mUserInfo.basic_info.uid,
															mCurrentItem.id, 2,
															mCurrentItem.name,
															mCurrentItem.sub_type_index,
															mCurrentItem.sub_type_name,
															mCurrentItem.price,
															mCurrentItem.number,
															mCurrentItem.total_price,
															mCurrentItem.img);
										} catch (IOException e) {
											e.printStackTrace();
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										} catch (CXTXNetException e) {
											e.printStackTrace();
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										} catch (JSONException e) {
											e.printStackTrace();
											errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
										}
										mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
										if (errorMsg == null) {
											mHandler.sendEmptyMessage(MSG_SHOW_CLEAR_ITEM_SUCCESS);
										} else {
											Message msg = mHandler
													.obtainMessage(
															MSG_SHOW_CLEAR_FAILED,
															errorMsg);
											msg.sendToTarget();
										}
									}
								}.start();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public void onRefresh() {
		mDownType = DOWNLOAD_TYPE_REFRESH;
		// A refresh always reloads page 1, and because its type is not MORE, that page replaces
		// the list.
		downloadShoppingCarList(mUserInfo.basic_info.uid, 1, 10);
	}

	/**
	 * An empty list, or one whose size is not a multiple of 10, asks for page 1 again. Otherwise
	 * the page index is size / 10 + 1, so 20 items request page index 3.
	 */
	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		if (mShoppingCarList == null || mShoppingCarList.size() == 0) {
			downloadShoppingCarList(mUserInfo.basic_info.uid, 1, 10);
		} else if (mShoppingCarList.size() % 10 == 0) {
			downloadShoppingCarList(mUserInfo.basic_info.uid,
					mShoppingCarList.size() / 10 + 1, 10);
		} else {
			downloadShoppingCarList(mUserInfo.basic_info.uid, 1, 10);
		}
	}

	/**
	 * The Handler is created along with the activity on the main thread, so handleMessage runs
	 * there. This is the only place where worker results reach the UI.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				if (mShoppingCarDownloadDialog == null) {
					mShoppingCarDownloadDialog = new MyProgressDialog(
							ShoppingCarListActivity.this);
				}
				mShoppingCarDownloadDialog
						.setMessage(getString(R.string.downloading_shoppingcar_list));
				// The loading dialog can be cancelled, and the download thread checks isCancelled
				// to drop a first-load result.
				mShoppingCarDownloadDialog.setCancelable(true);
				mShoppingCarDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mShoppingCarDownloadDialog != null) {
					// hide() rather than dismiss() keeps the dialog instance available for the
					// next show.
					mShoppingCarDownloadDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_LIST_SUCCESS:
				// obj is the page from downShoppingCarList and may be null.
				List<ShoppingCarItem> tempList = (List<ShoppingCarItem>) msg.obj;
				if (tempList == null || tempList.size() == 0) {
					// An empty or null page leaves the list unchanged for every download type and
					// only clears mLoadMoreSuccess.
					mLoadMoreSuccess = false;
				} else {
					// A first load or a refresh replaces the list, while a load-more appends to
					// it.
					if (msg.arg1 != DOWNLOAD_TYPE_MORE) {
						mShoppingCarList.clear();
					}
					mShoppingCarList.addAll(tempList);
					mLoadMoreSuccess = true;
				}

				if (mShoppingCarList != null) {
					// The adapter is built once around the shared list reference. Later pages only
					// need notifyDataSetChanged.
					if (mAdapter == null) {
						mAdapter = new ShoppingCarListAdapter(
								getApplicationContext(), mShoppingCarList);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
				}
				// Runs after the list has changed, so verifyLoadAble sees the new size.
				closeDownloadUI();
				break;
			case MSG_DOWNLOAD_LIST_FAILED:
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG)
						.show();
				// An empty cart arrives as an error whose message equals the shopping_car_no_item
				// string. Matching it empties the list and drops its adapter, so the next download
				// sets a new one.
				if (error.equals(getString(R.string.shopping_car_no_item))) {
					mShoppingCarList.clear();
					mAdapter = null;
					if (mListView != null) {
						mListView.setAdapter(null);
					}
				}
				closeDownloadUI();
				break;
			case MSG_SHOW_CLEARING_DIALOG:
				if (mShoppingCarDownloadDialog == null) {
					mShoppingCarDownloadDialog = new MyProgressDialog(
							ShoppingCarListActivity.this);
				}
				mShoppingCarDownloadDialog
						.setMessage(getString(R.string.shopping_car_clearing_all));
				// The clearing dialogs cannot be cancelled, since their threads have no cancel
				// check.
				mShoppingCarDownloadDialog.setCancelable(false);
				mShoppingCarDownloadDialog.show();
				break;
			case MSG_SHOW_CLEARING_ITEM_DIALOG:
				if (mShoppingCarDownloadDialog == null) {
					mShoppingCarDownloadDialog = new MyProgressDialog(
							ShoppingCarListActivity.this);
				}
				mShoppingCarDownloadDialog
						.setMessage(getString(R.string.shopping_car_clearing_one));
				mShoppingCarDownloadDialog.setCancelable(false);
				mShoppingCarDownloadDialog.show();
				break;
			case MSG_SHOW_CLEAR_SUCCESS:
				// Clearing the whole cart empties the list and drops its adapter, so the next
				// download sets a new one.
				mShoppingCarList.clear();
				mAdapter = null;
				mListView.setAdapter(null);
				break;
			case MSG_SHOW_CLEAR_FAILED:
				// Used for failures of both clearing everything and clearing one item.
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				break;
			case MSG_SHOW_CLEAR_ITEM_SUCCESS:
				// After deleting one item, the cart is fetched again from page 1 under the loading
				// dialog, as on the first load, so page 1 replaces the list.
				mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
				// Set before the call, because downloadShoppingCarList snapshots mDownType when it
				// starts.
				mDownType = DOWNLOAD_TYPE_FIRST;
				downloadShoppingCarList(mUserInfo.basic_info.uid, 1, 10);//重新刷新购物车
				break;
			}
		}
	};
}
