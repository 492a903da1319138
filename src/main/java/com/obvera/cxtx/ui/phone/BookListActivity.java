/*
 * Shows the current user's orders as a paged list, with each page fetched on a worker thread and
 * handed to a main-thread Handler. onCreate, onRefresh and onLoadMore each set mDownType and then
 * call downloadOrderList. Its thread posts a hide message and then a success or failure message.
 * The handler merges the page into mOrderList, refreshes the adapter and calls closeDownloadUI.
 * That method ends the matching pull-down state, and verifyLoadAble then decides whether further
 * pages may load. The back button and back key swap this screen inside the parent ActivityGroup
 * for the member center.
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
import com.obvera.cxtx.ui.phone.adapter.BookListAdapter;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BookListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListioner {

    /**
     * Message codes for mHandler, which the worker thread sends so that dialog and list changes
     * run on the UI thread.
     */
    private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
    private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
    private static final int MSG_DOWNLOAD_LIST_SUCCESS = 3;
    private static final int MSG_DOWNLOAD_LIST_FAILED = 4;

    /**
     * Which call started a load: onCreate, pull-to-refresh or load-more.
     */
    private static final int DOWNLOAD_TYPE_FIRST = 1;
    private static final int DOWNLOAD_TYPE_REFRESH = 2;
    private static final int DOWNLOAD_TYPE_MORE = 3;

    /**
     * The type of the most recent load, set just before each downloadOrderList call and read later
     * by closeDownloadUI and verifyLoadAble.
     */
    private int mDownType;
    /**
     * Set by the download's success message. It is false when a page comes back null or empty, and
     * verifyLoadAble then turns off further loading after a load-more.
     */
    private boolean mLoadMoreSuccess;

    private Button mBackBtn;
    private PullDownListView mPullDownView;
    private ListView mListView;
    private MyProgressDialog mOrderListDownloadDialog;

    private BookListAdapter mAdapter;
    /**
     * Cleared and appended to by the download's success message and read by the adapter, both on
     * the UI thread.
     */
    private List<OrderItem> mOrderList = new ArrayList<OrderItem>();

    private UserInfo mUserInfo;

    /**
     * The field is initialized while the activity is built on the main thread, so this Handler
     * runs its messages there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_DOWNLOADING_DIALOG:
                // The dialog is created on first show and then reused.
                if (mOrderListDownloadDialog == null) {
                    mOrderListDownloadDialog = new MyProgressDialog(BookListActivity.this);
                    mOrderListDownloadDialog.setMessage(getString(R.string.downloading_order_list));
                }
                mOrderListDownloadDialog.show();
                break;
            case MSG_HIDE_DOWNLOADING_DIALOG:
                if (mOrderListDownloadDialog != null) {
                    // The dialog is hidden rather than dismissed, so the same instance can be
                    // shown again by the next first load.
                    mOrderListDownloadDialog.hide();
                }
                break;
            case MSG_DOWNLOAD_LIST_SUCCESS:
                List<OrderItem> tempList = (List<OrderItem>) msg.obj;
                if (tempList != null && tempList.size() != 0) {
                    // A refresh or first load replaces the list, while a load-more appends to
                    // it (msg.arg1 is the type the load had when it started). An empty result
                    // leaves the list unchanged.
                    if (msg.arg1 != DOWNLOAD_TYPE_MORE) {
                        mOrderList.clear();
                    }
                    mOrderList.addAll(tempList);
                    mLoadMoreSuccess = true;
                } else {
                    mLoadMoreSuccess = false;
                }
                if (mOrderList != null) {
                    // The first success, even an empty one, creates the adapter over mOrderList
                    // and attaches it. Later successes only call notifyDataSetChanged.
                    if (mAdapter == null) {
                        mAdapter = new BookListAdapter(getApplicationContext(), mOrderList);
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                closeDownloadUI();
                break;
            case MSG_DOWNLOAD_LIST_FAILED:
                // The error text comes from the caught exception's message.
                String error = (String)msg.obj;
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                closeDownloadUI();
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booklist);

        initView();

        // The dialog is shown through the handler before the first page is requested.
        mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
        mDownType = DOWNLOAD_TYPE_FIRST;
        // Requests page 1 with 10 items. mUserInfo is set in initView, so initView must run before
        // this call.
        downloadOrderList(mUserInfo.basic_info.uid, 1, 10);
    }

    public void initView() {
        mBackBtn = (Button) findViewById(R.id.booklist_back);
        mBackBtn.setOnClickListener(this);
        mPullDownView = (PullDownListView) findViewById(R.id.booklist_pull_layout);
        mPullDownView.setRefreshListioner(this);
        // The list is the ListView owned by the pull-down widget. Both load-more flags start on
        // and are corrected after each load by verifyLoadAble.
        mListView = mPullDownView.mListView;
        mPullDownView.setMore(true);
        mPullDownView.setAutoLoadMore(true);
        mListView.setCacheColorHint(0); // 去掉点击时的黑色背景
        mListView.setOnItemClickListener(this);
        mListView.setDivider(getResources().getDrawable(R.drawable.coupon_list_divider));

        // The current user is read once, and every load uses its uid.
        mUserInfo = CXTXServer.getInstance().getCurrentUser();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mOrderList directly. Only orders whose status is 3 or less open
        // OrderDetailActivity, passing the item as the "item" extra. Other orders ignore the tap.
        OrderItem oi = mOrderList.get(position);
        if (oi.status <= 3) {
            Intent intent = new Intent(BookListActivity.this, OrderDetailActivity.class);
            intent.putExtra("item", oi);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.booklist_back:
            back();
            break;

        default:
            break;
        }
    }

    /**
     * page_index starts at 1. Cancelling the dialog during the first load drops its result, and no
     * hide or success message is sent.
     */
    private void downloadOrderList(final String uid, final int page_index, final int page_size) {
        // The load type is taken when the load starts, so a newer load does not change whether
        // this one's page is appended or replaces the list.
        final int downType = mDownType;
        // The blocking network call runs on this thread. It touches the UI only through mHandler.
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                List<OrderItem> tempList = null;
                try {
                    tempList = CXTXServer.getInstance().downOrderList(uid, page_index, page_size);
                    if (downType == DOWNLOAD_TYPE_FIRST && mOrderListDownloadDialog != null && mOrderListDownloadDialog.isCancelled()) {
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
                // A hide message is posted for every outcome that reaches this point.
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
                if (errorMsg == null) {
                    // The page goes to the main thread, which puts it into the list.
                    mHandler.obtainMessage(MSG_DOWNLOAD_LIST_SUCCESS, downType, 0, tempList).sendToTarget();
                } else {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_LIST_FAILED, errorMsg);
                    msg.sendToTarget();
                }
            };
        }.start();

    }

    /**
     * Opens MemberCenterActivity with FLAG_ACTIVITY_SINGLE_TOP under the group id "member", using
     * the parent as the intent's context.
     */
    private void back() {
        Intent intent = new Intent(getParent(), MemberCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openActivityInGroup("member", intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key is consumed and routed to back() instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            back();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Requires the parent to be an ActivityGroup whose window holds the container view. It removes
     * all of the group's local activities, including this one, and all container views. It then
     * starts the intent under the given id and adds the new window's decor view.
     */
    private void openActivityInGroup(String index, Intent intent) {
        LinearLayout contrainer = (LinearLayout) ((ActivityGroup) getParent()).getWindow().findViewById(R.id.home_activitygroup_container);
        ((ActivityGroup) getParent()).getLocalActivityManager().removeAllActivities();
        contrainer.removeAllViews();
        Window window = ((ActivityGroup) getParent()).getLocalActivityManager().startActivity(index, intent);
        View childView = window.getDecorView();
        contrainer.addView(childView);
    }

    @Override
    public void onRefresh() {
        // A refresh reloads page 1, and a successful refresh replaces the list.
        mDownType = DOWNLOAD_TYPE_REFRESH;
        downloadOrderList(mUserInfo.basic_info.uid, 1, 10);
    }

    @Override
    public void onLoadMore() {
        mDownType = DOWNLOAD_TYPE_MORE;
        // A full multiple of 10 is taken to mean more pages may exist. For example, 20 items
        // requests page 20/10 + 1 = 3 with size 10. Any other size falls back to page 1.
        if (mOrderList != null && mOrderList.size() != 0 && mOrderList.size() % 10 == 0) {
            downloadOrderList(mUserInfo.basic_info.uid, mOrderList.size() / 10 + 1, 10);
        } else {
            // The type is still DOWNLOAD_TYPE_MORE here, so on success this page 1 is appended to
            // the list, not swapped in.
            downloadOrderList(mUserInfo.basic_info.uid, 1, 10);
        }
    }
    
    /**
     * Switches on mDownType as it is when the message is handled, which is the latest load's type.
     */
    private void closeDownloadUI() {
        switch (mDownType) {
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
        case DOWNLOAD_TYPE_FIRST:
            // Posts a further hide message. The hide case only checks that the dialog exists.
            mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
            verifyLoadAble();
            break;
        default:
            break;
        }
    }
    
    /**
     * Load-more stays on only when the list holds a non-zero multiple of 10 items and the last
     * load-more did not come back empty. For example, 10 items after the first load keeps it on. 7
     * items turns it off. 20 items followed by an empty load-more also turns it off.
     */
    private void verifyLoadAble() {
        if (mOrderList == null) {
            mPullDownView.setMore(false);
            mPullDownView.setAutoLoadMore(false);
            return;
        }
        if (mOrderList.size() == 0 || mOrderList.size() % 10 != 0 || (mDownType == DOWNLOAD_TYPE_MORE && !mLoadMoreSuccess)) {
            mPullDownView.setMore(false);
            mPullDownView.setAutoLoadMore(false);
        } else {
            mPullDownView.setMore(true);
            mPullDownView.setAutoLoadMore(true);
        }
    }
}
