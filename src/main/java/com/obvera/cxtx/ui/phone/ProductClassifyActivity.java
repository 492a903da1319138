/*
 * Shows a list of product categories from the server, showing a cached copy from disk first.
 * onCreate queues a progress-dialog message and starts two threads. One reads the serialized
 * cache. The other waits on syncObj until that read finishes, then downloads the list, rewrites
 * the cache and posts the outcome. Both threads hand results to the main thread through mHandler,
 * which builds a fresh adapter from mProductClassifyList on each success message, while item
 * clicks and the back key swap the parent ActivityGroup's container content for another activity.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.ProductClassifyAdapter;
import com.obvera.cxtx.unit.MallClassify;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ProductClassifyActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "ProductClassifyActivity";
	private ListView mListView;
	private ProductClassifyAdapter mAdapter;
	private Button mBackBtn;
	private ImageView mSearchBtn;
	/**
	 * Written by both background threads and read on the main thread; replaced whole, first by the
	 * cached list and then by the downloaded one.
	 */
	private List<MallClassify> mProductClassifyList;
	/**
	 * Monitor shared by the two background threads; the download thread waits on it until
	 * loadCache sets mCacheLoaded and notifies.
	 */
	private Object syncObj = new Object();
	// guarded by syncObj; set once the cache thread has finished
	private boolean mCacheLoaded = false;
	/**
	 * Created lazily by the first show message and reused afterwards; its cancelled state lets the
	 * download thread drop its result.
	 */
	private MyProgressDialog mDownloadDialog;

	/**
	 * Name of the private app file holding the serialized category list.
	 */
	public static final String CACHE_FILE_NAME = "product_category_cache";

	private static final int MSG_SHOW_DOWNLOAD_DIALOG = 2111;
	private static final int MSG_HIDE_DOWNLOAD_DIALOG = 2112;
	private static final int MSG_DOWNLOAD_SUCCESS = 2113;
	private static final int MSG_DOWNLOAD_FAILED = 2114;
	/**
	 * Runs on the thread that created the activity, so all view and dialog work requested by the
	 * background threads happens here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOAD_DIALOG:
				if (mDownloadDialog == null) {
					mDownloadDialog = new MyProgressDialog(
							ProductClassifyActivity.this);
					mDownloadDialog
							.setMessage(getString(R.string.downloading_store_list));
				}
				mDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOAD_DIALOG:
				if (mDownloadDialog != null) {
					mDownloadDialog.hide();
				}
				break;
			// Both the cache read and the download post this, so the list may be shown twice, the
			// second adapter replacing the first.
			case MSG_DOWNLOAD_SUCCESS:
				if (mProductClassifyList != null) {
					mAdapter = new ProductClassifyAdapter(
							getApplicationContext(), mProductClassifyList);
					mListView.setAdapter(mAdapter);
				}
				break;
			case MSG_DOWNLOAD_FAILED:
				// obj is the exception message set by the download thread; a null message would
				// have been treated as success instead.
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_store_cetegory);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setCacheColorHint(0); // 把cacheColorHint设置为透明色,防止出现listview拖动时变成黑色背景
		mListView.setDivider(getResources().getDrawable(
				R.drawable.product_classify_divider));
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mSearchBtn = (ImageView) findViewById(R.id.icon_search);
		mSearchBtn.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(getString(R.string.choose_goods));

		// Queued from the main thread, so it is handled only after onCreate returns.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
		// Starting order does not matter here, because the download thread blocks until the cache
		// thread has finished.
		downloadProductClassify();
		loadCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		case R.id.icon_search:
			onSearchRequested();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < 0 || position >= mProductClassifyList.size()) {
			return;// 校验越界问题
		}
		// Opens the category's product list inside the parent group under the "shop_list" id,
		// passing its type and title as extras.
		Intent intent = new Intent(getParent(), ClassProductListActivity.class);
		intent.putExtra("type", mProductClassifyList.get(position).type);
		intent.putExtra("name", mProductClassifyList.get(position).title);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("shop_list", intent);
	}

	private void downloadProductClassify() {
		new Thread() {
			@Override
			public void run() {
				// 先等待缓存加载的完成
				synchronized (syncObj) {
					try {
						// The loop rechecks the flag after each wakeup; on interrupt the thread
						// stops waiting and downloads anyway.
						while (!mCacheLoaded) {
							syncObj.wait();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				String errorMsg = null;
				try {
					mProductClassifyList = CXTXServer.getInstance()
							.getProductClassifyList();
					// A null or empty result leaves the existing cache file untouched.
					if (null != mProductClassifyList
							&& mProductClassifyList.size() > 0) {
						writeProductClassifyCache(ProductClassifyActivity.this,
								CACHE_FILE_NAME);
					}

					// If the user cancelled the dialog, the thread returns without hiding it or
					// posting any message, though the list field and cache are already updated.
					if (mDownloadDialog != null
							&& mDownloadDialog.isCancelled()) {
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

				// Exceptions from the server call or from writing the cache end here with errorMsg
				// set. For example, an IOException while writing the cache is reported as a
				// failure even though the list was downloaded.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_DIALOG);
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED,
							errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	private void loadCache() {
		new Thread() {
			@Override
			public void run() {
				List<MallClassify> tempList = null;
				try {
					tempList = loadProductClassifyFromCache(
							ProductClassifyActivity.this, CACHE_FILE_NAME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// A missing or unreadable cache file only logs the exception, so tempList stays
				// null and nothing is shown.
				if (tempList != null) {
					mProductClassifyList = tempList;
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				}

				// Reached after both a successful read and a caught read failure, so the download
				// thread is released either way.
				synchronized (syncObj) {
					mCacheLoaded = true;
					syncObj.notify();
				}
			}
		}.start();
	}

	private List<MallClassify> loadProductClassifyFromCache(Context context,
			String fileName) throws IOException, ClassNotFoundException {
		// Null entries are skipped, so the result can be shorter than the stored count; a count of
		// 0 gives an empty list.
		ArrayList<MallClassify> tempList = new ArrayList<MallClassify>();
		FileInputStream fileIn = context.openFileInput(fileName);
		if (fileIn != null) {
			ObjectInputStream objStream = new ObjectInputStream(fileIn);
			// The file starts with the item count written by writeProductClassifyCache, followed by
			// exactly that many objects, so the read order must match the write order.
			Integer size = (Integer) objStream.readObject();
			for (int i = 0; i < size; ++i) {
				Object obj = objStream.readObject();
				if (obj != null) {
					tempList.add((MallClassify) obj);
				}
			}
			objStream.close();
			fileIn.close();
		}
		return tempList;
	}

	private void writeProductClassifyCache(Context context, String fileName)
			throws IOException {
		FileOutputStream fileOut = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		if (fileOut != null) {
			ObjectOutputStream objStream = new ObjectOutputStream(fileOut);
			// The count is written first, boxed to Integer, matching the cast on read. Each
			// element then goes through Java serialization, so MallClassify must be Serializable.
			objStream.writeObject(mProductClassifyList.size());
			for (MallClassify classify : mProductClassifyList) {
				objStream.writeObject(classify);
			}

			objStream.flush();
			objStream.close();
			fileOut.flush();
			fileOut.close();
		}
	}

	/**
	 * Requires the parent to be an ActivityGroup whose window holds the container view. It removes
	 * all local activities and views, then starts the target under index and adds its decor view,
	 * so the container holds only that one child.
	 */
	private void openActivityInGroup(String index, Intent intent) {
		LinearLayout container = (LinearLayout) ((ActivityGroup) this
				.getParent()).getWindow().findViewById(
				R.id.home_activitygroup_container);
		((ActivityGroup) this.getParent()).getLocalActivityManager()
				.removeAllActivities();
		container.removeAllViews();
		View view = ((ActivityGroup) this.getParent())
				.getLocalActivityManager()
				.startActivity(index, intent).getDecorView();
		container.addView(view);
	}

	private void back() {
		Intent intent = new Intent(getParent(), CXTXMallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("mall", intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed and switches the group to the mall screen instead of finishing
		// this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Dismissed here because the handler only ever hides it.
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with no initial query and no app data.
		startSearch(null, false, null, false);
		return true;
	}
}
