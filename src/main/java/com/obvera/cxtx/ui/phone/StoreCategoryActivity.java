/*
 * Shows a list of store guide entries inside a parent ActivityGroup, first from a serialized file
 * cache and then from the server. Choosing an entry, the back button or the back key swaps the
 * group's container to another screen. onCreate queues the progress dialog, then starts a download
 * thread and a cache thread. The download thread blocks on syncObj until the cache thread sets
 * mCacheLoaded, so the downloaded list is assigned after the cached one. Both threads store
 * results in mStoreGuideList and post messages to mHandler, which does all dialog, adapter and
 * toast work on the main thread; a non-empty download is written back to the cache file.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.MallStoreGuideAdapter;
import com.obvera.cxtx.unit.StoreGuide;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class StoreCategoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "StoreCategoryActivity";

    /**
     * Name of the private app file that loadCache reads and the download thread rewrites.
     */
    public static final String CACHE_FILE_NAME = "shop_category_cache";

    /**
     * The four message codes only need to differ from each other; mHandler switches on them to
     * choose the main-thread action.
     */
    private static final int MSG_SHOW_DOWNLOAD_DIALOG = 2111;

    private static final int MSG_HIDE_DOWNLOAD_DIALOG = 2112;

    private static final int MSG_DOWNLOAD_SUCCESS = 2113;

    private static final int MSG_DOWNLOAD_FAILED = 2114;

    private ListView mListView;

    private ImageView mSearchBtn;

    private MallStoreGuideAdapter mAdapter;

    private Button mBackBtn;

    private MyProgressDialog mDownloadDialog;

    /**
     * Written by both worker threads and read by the main thread; the success message binds
     * whichever list was assigned last.
     */
    private List<StoreGuide> mStoreGuideList;

    // 下载在缓存加载完成之后才开始
    private Object syncObj = new Object();

    /**
     * Set only by the cache thread, under syncObj, once its read has ended, whether or not a file
     * was found; the download thread re-checks it in a loop around wait().
     */
    private boolean mCacheLoaded = false;

    /**
     * Created during activity construction on the main thread, so messages posted from the worker
     * threads run their view and dialog work there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DOWNLOAD_DIALOG:
                    // The dialog is built on first show and kept; the download thread also checks
                    // it for cancellation.
                    if (mDownloadDialog == null) {
                        mDownloadDialog = new MyProgressDialog(StoreCategoryActivity.this);
                        mDownloadDialog.setMessage(getString(R.string.downloading_store_list));
                    }
                    mDownloadDialog.show();
                    break;

                case MSG_HIDE_DOWNLOAD_DIALOG:
                    if (mDownloadDialog != null) {
                        mDownloadDialog.hide();
                    }
                    break;

                case MSG_DOWNLOAD_SUCCESS:
                    if (mStoreGuideList != null) {
                        // A new adapter is built on each success message, so the cached rows and
                        // then the downloaded rows each replace what is shown; a null list leaves
                        // the current adapter in place.
                        mAdapter = new MallStoreGuideAdapter(getApplicationContext(), mStoreGuideList);
                        mListView.setAdapter(mAdapter);
                    }
                    break;

                case MSG_DOWNLOAD_FAILED:
                    // Only sent with a non-null message; an exception whose message is null takes
                    // the success path in the download thread.
                    String error = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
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
        mListView.setCacheColorHint(0);
        mBackBtn = (Button) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

        mSearchBtn = (ImageView) findViewById(R.id.icon_search);
        mSearchBtn.setOnClickListener(this);

        // The show message is queued before either thread starts, so the dialog appears even if
        // cached rows arrive first, and stays until the download thread posts the hide message.
        mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_DIALOG);
        // Starting the download first does not make it fetch first; it waits on syncObj until
        // loadCache has finished.
        downloadMallStoreGuide();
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
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Bounds are checked against the current list before it is indexed for the extras below.
        if (position < 0 || position >= mStoreGuideList.size()) {
            return;
        }

        // The intent targets the parent because the next screen is started inside the same
        // ActivityGroup; floor and title of the chosen entry are passed as extras.
        Intent intent = new Intent(getParent(), ShopListActivity.class);
        intent.putExtra("floor", mStoreGuideList.get(position).floor);
        intent.putExtra("title", mStoreGuideList.get(position).title);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openActivityInGroup("shop_list", intent);
    }

    /**
     * Worker thread: waits for the cache pass, fetches the list from CXTXServer, stores and caches
     * a non-empty result, then posts hide followed by success or failure. An interrupt during the
     * wait ends it early and the fetch goes ahead.
     */
    private void downloadMallStoreGuide() {
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                synchronized (syncObj) {
                    try {
                        while (!mCacheLoaded) {
                            syncObj.wait();
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                try {
                    List<StoreGuide> tempList = CXTXServer.getInstance().downMallStoreGuide();
                    // If the user cancelled the dialog, no hide, success or failure message is
                    // sent, and the list field keeps the list the adapter shows.
                    if (mDownloadDialog != null && mDownloadDialog.isCancelled()) {
                        return;
                    }
                    // A null result is assigned as well; the success handler then skips building
                    // an adapter, so the cached rows stay on screen.
                    mStoreGuideList = tempList;

                    if (mStoreGuideList != null && mStoreGuideList.size() > 0) {
                        // An IOException from writing the cache lands in the handler below, so a
                        // failure toast is shown even though mStoreGuideList already holds the new
                        // list.
                        writeShopCategoryCache(StoreCategoryActivity.this, CACHE_FILE_NAME);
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

                // Hide is posted before the result message, and both pass through the same queue
                // in order, so the dialog is gone before the list or toast appears.
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_DIALOG);
                if (errorMsg == null) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, errorMsg);
                    msg.sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Reads the cached list off the main thread and, when one is read, posts the success message
     * so cached rows show before the download returns. A missing file makes openFileInput throw
     * FileNotFoundException, an IOException, which leaves tempList null.
     */
    private void loadCache() {
        new Thread() {
            @Override
            public void run() {
                List<StoreGuide> tempList = null;
                try {
                    tempList = loadShopCategoryFromCache(StoreCategoryActivity.this, CACHE_FILE_NAME);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (tempList != null) {
                    mStoreGuideList = tempList;
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                }
                // This release runs whether or not the read succeeded; without it the download
                // thread would keep waiting.
                synchronized (syncObj) {
                    mCacheLoaded = true;
                    syncObj.notify();
                }
            }
        }.start();
    }

    /**
     * File layout is an Integer count followed by that many serialized StoreGuide objects, as
     * writeShopCategoryCache writes it. A count of 3 reads three more objects; null entries are
     * skipped, so the list can be shorter than the count.
     */
    private List<StoreGuide> loadShopCategoryFromCache(Context context, String fileName) throws IOException,
            ClassNotFoundException {
        ArrayList<StoreGuide> tempList = new ArrayList<StoreGuide>();
        FileInputStream fileIn = context.openFileInput(fileName);
        if (fileIn != null) {
            ObjectInputStream objStream = new ObjectInputStream(fileIn);
            Integer size = (Integer) objStream.readObject();
            for (int i = 0; i < size; i++) {
                Object obj = objStream.readObject();
                if (obj != null) {
                    tempList.add((StoreGuide) obj);
                }
            }
            objStream.close();
            fileIn.close();
            return tempList;
        } else {
            return tempList;
        }
    }

    /**
     * Writes the layout loadShopCategoryFromCache reads, count first, into a MODE_PRIVATE file
     * that replaces any earlier cache; each StoreGuide must be Serializable. It reads
     * mStoreGuideList directly, so it runs only after that field holds the new non-empty list.
     */
    private void writeShopCategoryCache(Context context, String fileName) throws IOException {
        FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        if (fileOut != null) {
            ObjectOutputStream objStream = new ObjectOutputStream(fileOut);
            // The int is autoboxed to Integer, the type the reader casts the first object to.
            objStream.writeObject(mStoreGuideList.size());
            for (StoreGuide guide : mStoreGuideList) {
                objStream.writeObject(guide);
            }
            objStream.flush();
            objStream.close();
            fileOut.flush();
            fileOut.close();
        }
    }

    /**
     * Replaces the whole content of the parent ActivityGroup: every local activity is destroyed,
     * this one included, so its onDestroy dismisses the dialog; the container is cleared and the
     * decor view of the newly started activity, registered under index, is added. The parent must
     * be an ActivityGroup whose window holds home_activitygroup_container.
     */
    private void openActivityInGroup(String index, Intent intent) {
        LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent()).getWindow().findViewById(
                R.id.home_activitygroup_container);

        ((ActivityGroup) getParent()).getLocalActivityManager().removeAllActivities();
        contrainer.removeAllViews();
        View childView = ((ActivityGroup) getParent()).getLocalActivityManager().startActivity(index, intent)
                .getDecorView();
        contrainer.addView(childView);
    }

    /**
     * Back shows the mall screen inside the same group instead of finishing this activity.
     */
    private void back() {
        Intent intent = new Intent(getParent(), CXTXMallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openActivityInGroup("mall", intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed here so the group stays open; every other key keeps default
        // handling.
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
        Log.e(TAG, "onDestroy()");
        // The dialog belongs to this activity's window, which is torn down when the group swaps
        // screens.
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the system search UI with no initial query and no app data; returning true marks
        // the request as handled.
        this.startSearch(null, false, null, false);
        return true;
    }

}
