/*
 * Shows a shop's coupons as a pull-down list that loads ten per page on background threads and
 * lets a logged-in user claim a chosen number of a coupon. Worker threads call CXTXServer and
 * write into mCouponArray, then post message codes to mHandler, which runs on the thread that
 * built the fragment and is the only place views and dialogs are touched. updateListView copies
 * mCouponArray into mShowArray, which the adapter renders, and filterList narrows that copy by
 * coupon type. mDownType is shared by every load and decides whether a page replaces or extends
 * the list and which progress indicator closeDownloadUI ends.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.CouponAdapter;
import com.obvera.cxtx.unit.Discount;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Receives the adapter's per-row download clicks and the pull-down view's refresh and load-more
 * callbacks, so all three paths lead to the same load and claim methods here.
 */
public class FragmentCouponList extends Fragment implements
        CouponAdapter.OnDwonloadButtonClickedListener, PullDownListView.OnRefreshListioner {

    /**
     * The system uses this no-argument form when it recreates the fragment, so the shop id must
     * come from the arguments read in onCreate.
     */
    public FragmentCouponList() {
    }

    /**
     * mShopId is kept in the fragment arguments too, so a fragment the system recreates through
     * the empty constructor reads it back in onCreate.
     */
    public FragmentCouponList(String shopId) {
        Log.d(TAG, "FragmentCouponList() start.");
        mShopId = shopId;
        Bundle args = new Bundle();
        args.putString("shopId", shopId);
        setArguments(args);
        Log.d(TAG, "FragmentCouponList() end.");
    }

    /**
     * Stored in mDownType. getCouponList appends a page only for MORE and replaces the list
     * otherwise, and closeDownloadUI treats SEARCH the same as FIRST.
     */
    private static final int DOWNLOAD_TYPE_FIRST = 1;
    private static final int DOWNLOAD_TYPE_REFRESH = 2;
    private static final int DOWNLOAD_TYPE_MORE = 3;
    private static final int DOWNLOAD_TYPE_SEARCH = 4;

    /**
     * Message codes matched in handleMessage; only their being distinct matters. The first group
     * drives list loading and the second drives claiming a coupon.
     */
    private static final int MSG_HIDE_DOWNLOAD_COUPON = 21123;
    private static final int MSG_SHOW_DOWNLOAD_COUPON = 21131;
    private static final int MSG_DOWNLOAD_COUPON_SUCCESS = 21133;
    private static final int MSG_DOWNLOAD_COUPON_FAILED = 21134;

    private static final int MSG_HIDE_DOWNLOAD_COUPON_COUNT = 21126;
    private static final int MSG_SHOW_DOWNLOAD_COUPON_COUNT = 21135;
    private static final int MSG_DOWNLOAD_COUPON_COUNT_SUCCESS = 21137;
    private static final int MSG_DOWNLOAD_COUPON_COUNT_FAILED = 21138;

    private static final String TAG = "FragmentCouponList";
    private static final int REQUEST_CODE_LOGIN = 123;
    private MyProgressDialog mLoadProductDialog;
    private MyProgressDialog mDownloadCouponDialog;
    private String mShopId;
    /**
     * Every coupon loaded so far, written by worker threads. mShowArray is what the adapter holds,
     * so it is cleared and refilled in place rather than replaced, keeping the adapter's reference
     * valid.
     */
    private List<Discount> mCouponArray = new ArrayList<Discount>();
    private List<Discount> mShowArray = new ArrayList<Discount>();
    private PullDownListView mPullDownView;
    private CouponAdapter mAdapter;
    private ListView mListview;
    private Context mContext;
    /**
     * Set by onCreateView, onRefresh, onLoadMore and onActivityResult just before getCouponList,
     * and read again when the result is handled on the main thread.
     */
    private int mDownType;
    /**
     * Filled by verifyLogin; downloadCoupon reads its uid on a worker thread, so a claim starts
     * only after verifyLogin has returned true.
     */
    private UserInfo mUserInfo;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; worker threads post here instead of touching views themselves.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // The list is redrawn before the indicator is closed, so verifyLoadAble judges the new
            // size.
            case MSG_DOWNLOAD_COUPON_SUCCESS:
                updateListView();
                closeDownloadUI();
                break;
            case MSG_HIDE_DOWNLOAD_COUPON:
                if (mLoadProductDialog != null) {
                    mLoadProductDialog.hide();
                }
                break;
            case MSG_DOWNLOAD_COUPON_FAILED:
                String error = (String) msg.obj;
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                closeDownloadUI();
                break;
            // No new list is fetched after a claim; the list is redrawn from data already held.
            case MSG_DOWNLOAD_COUPON_COUNT_SUCCESS:
                updateListView();
                // The application context, as the download may end after the fragment is detached.
                Toast.makeText(mContext,
                        mContext.getString(R.string.coupon_download_success),
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_DOWNLOAD_COUPON_COUNT_FAILED:
                String countError = (String) msg.obj;
                Toast.makeText(mContext, countError, Toast.LENGTH_LONG).show();
                break;
            case MSG_HIDE_DOWNLOAD_COUPON_COUNT:
                if (mDownloadCouponDialog != null) {
                    mDownloadCouponDialog.hide();
                }
                break;
            // Each progress dialog is built on first use and then only shown or hidden; onDestroy
            // dismisses both.
            case MSG_SHOW_DOWNLOAD_COUPON_COUNT:
                if (mDownloadCouponDialog == null) {
                    mDownloadCouponDialog = new MyProgressDialog(getActivity());
                    mDownloadCouponDialog.setMessage(getString(R.string.downloading));
                }
                mDownloadCouponDialog.show();
                break;
            case MSG_SHOW_DOWNLOAD_COUPON:
                if (mLoadProductDialog == null) {
                    mLoadProductDialog = new MyProgressDialog(getActivity());
                    mLoadProductDialog
                            .setMessage(getString(R.string.loading_production));
                }
                mLoadProductDialog.show();
                break;
            default:
                break;
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the shop id saved by the one-argument constructor, covering the case where the
        // system rebuilt the fragment with the empty constructor.
        if (getArguments() != null) {
            mShopId = getArguments().getString("shopId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() start.");
        View view = inflater.inflate(R.layout.fragment_goods_list,
                container, false);
        mPullDownView = (PullDownListView) view
                .findViewById(R.id.shop_pull_layout);
        mPullDownView.setRefreshListioner(this);
        // Load-more starts enabled; verifyLoadAble switches it off or on after each load finishes.
        mPullDownView.setMore(true);
        mPullDownView.setAutoLoadMore(true);
        // A new view is inflated each time, so the adapter is cleared and updateListView binds a
        // fresh one to the new ListView instead of only notifying the old one.
        mAdapter = null;
        mListview = (ListView) view.findViewById(R.id.listview);
        mListview.setDivider(getResources().getDrawable(
                R.drawable.coupon_list_divider));
        mListview.setCacheColorHint(0);
        mListview
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        if (verifyLogin()) {
                            showCouponDownloadCountDialog(position);
                        }
                    }
                });
        // Kept for toasts and the adapter, which may run after the activity is gone.
        mContext = getActivity().getApplicationContext();
        // The show request is queued, so the dialog appears after this method returns, while the
        // first page is fetched.
        mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_COUPON);
        mDownType = DOWNLOAD_TYPE_FIRST;
        getCouponList(1);
        Log.d(TAG, "onCreateView() end.");
        return view;
    }

    /**
     * Returns false and opens LoginActivity when there is no current user. The pending action is
     * dropped; onActivityResult reloads the list but does not resume the claim.
     */
    private boolean verifyLogin() {
        Log.d(TAG, "verifyLogin() start.");
        boolean reValue = true;
        mUserInfo = CXTXServer.getInstance().getCurrentUser();
        if (mUserInfo == null) {
            Intent login = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(login, REQUEST_CODE_LOGIN);
            reValue = false;
        }
        Log.d(TAG, "verifyLogin() end.");
        return reValue;
    }

    private void updateListView() {
        Log.d(TAG, "updateListView() start.");
        // An empty or failed page leaves the previous rows and adapter untouched, so the first
        // empty load sets no adapter at all.
        if (mCouponArray != null && mCouponArray.size() > 0) {
            mShowArray.clear();
            mShowArray.addAll(mCouponArray);
            if (mAdapter == null) {
                mAdapter = new CouponAdapter(mContext, mShowArray, this);
                mListview.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
        Log.d(TAG, "updateListView() end.");
    }

    /**
     * Type 0 shows every coupon, any other value keeps exact matches of Discount.type; for types
     * 1, 2, 1 and type 1, two rows remain. Does nothing until the first non-empty load has created
     * the adapter.
     */
    public void filterList(int type) {
        Log.d(TAG, "filterList() start.");
        if (mCouponArray != null && mAdapter != null) {
            if (type != 0) {
                List<Discount> filterList = new ArrayList<Discount>();
                for (int i = 0; i < mCouponArray.size(); i++) {
                    if (mCouponArray.get(i).type == type) {
                        filterList.add(mCouponArray.get(i));
                    }
                }
                mShowArray.clear();
                mShowArray.addAll(filterList);
                mAdapter.notifyDataSetChanged();
            } else {
                mShowArray.clear();
                mShowArray.addAll(mCouponArray);
                mAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "filterList() end.");
        }
    }

    private void showCouponDownloadCountDialog(final int item) {
        Log.d(TAG, "showCouponDownloadCountDialog() start.");
        // item is a position in mShowArray, so after filtering it refers to the filtered rows, not
        // to mCouponArray.
        if (mShowArray != null && mShowArray.size() > 0) {
            if (mShowArray.get(item).valid_download > 0) {
                // One choice per claimable piece: valid_download 3 gives "1", "2" and "3" each
                // followed by the unit text, and picking index 2 claims 3.
                String[] countArray = new String[mShowArray.get(item).valid_download];
                String unit = getActivity().getString(R.string.piece);
                for (int i = 0; i < mShowArray.get(item).valid_download; i++) {
                    countArray[i] = String.valueOf((i + 1)) + unit;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.coupon_download_count);
                builder.setItems(countArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Login is checked again because the user may have logged out while the
                        // dialog was open.
                        if (verifyLogin()) {
                            mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_COUPON_COUNT);
                            downloadCoupon(item, which + 1);
                        }
                    }
                });

                // 取消按钮
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                Log.d(TAG, "showCouponDownloadCountDialog() end.");
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_discount),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() start.");
        // Dismissed here because the handler keeps the dialogs across view rebuilds and would
        // otherwise leave them attached to a finished activity.
        if (mLoadProductDialog != null) {
            mLoadProductDialog.dismiss();
        }
        if (mDownloadCouponDialog != null) {
            mDownloadCouponDialog.dismiss();
        }
        Log.d(TAG, "onDestroy() end.");
        super.onDestroy();
    }

    /**
     * Requests page number page of ten coupons for mShopId, passing 0 and null for the other two
     * filters.
     */
    private void getCouponList(final int page) {
        Log.d(TAG, "getCouponList() start.");
        // Taken when the load starts, so a newer load does not change how this page is applied.
        final int downType = mDownType;
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    List<Discount> tempList = CXTXServer.getInstance().getDiscountList(mShopId, 0, null, page, 10);
                    // If the user cancelled the loading dialog of the first load, the result is
                    // dropped and no success or failure message is sent. The list is then left as
                    // it was. A refresh or load-more shows no dialog, so a past cancel does not
                    // stop it.
                    if (downType == DOWNLOAD_TYPE_FIRST
                            && mLoadProductDialog != null && mLoadProductDialog.isCancelled()) {
                        return;
                    }
                    if (tempList != null) {
                        // Load-more extends the list; first load and refresh replace it with page
                        // 1.
                        if (downType == DOWNLOAD_TYPE_MORE) {
                            mCouponArray.addAll(tempList);
                        } else {
                            mCouponArray.clear();
                            mCouponArray.addAll(tempList);
                        }
                    }
                } catch (IOException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                } catch (CXTXNetException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                }
                // Success is also sent when the server returns null, in which case the list stays
                // as it was.
                if (errorMsg == null) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_COUPON_SUCCESS);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_COUPON_FAILED, errorMsg);
                    msg.sendToTarget();
                }
            }
        }.start();
        Log.d(TAG, "getCouponList() end.");
    }

    /**
     * item indexes mShowArray and num is the count chosen in the dialog, from 1 to valid_download.
     */
    private void downloadCoupon(final int item, final int num) {
        Log.d(TAG, "downloadCoupon() start.");
        new Thread() {
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    CXTXServer.getInstance().updateCouponStatus(
                            mShowArray.get(item).id, num, mUserInfo.basic_info.uid);
                    // The server call has already been made; a cancel only stops the hide and
                    // result messages, so no toast appears.
                    if (mDownloadCouponDialog != null && mDownloadCouponDialog.isCancelled()) {
                        return;
                    }
                } catch (IOException e) {
                    // A fixed text is used when the exception has no message, so the failure toast
                    // always has something to show.
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                    e.printStackTrace();
                } catch (CXTXNetException e) {
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                    e.printStackTrace();
                } catch (JSONException e) {
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                    e.printStackTrace();
                }
                // Queued before the result, so the dialog is hidden before the success or failure
                // toast appears.
                mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_COUPON_COUNT);
                if (errorMsg == null) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_COUPON_COUNT_SUCCESS);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_COUPON_COUNT_FAILED, errorMsg);
                    msg.sendToTarget();
                }
            }
        }.start();
        Log.d(TAG, "downloadCoupon() end.");
    }

    @Override
    public void onDwonloadButtonCliced(int item) {
        Log.d(TAG, "onDwonloadButtonCliced() start.");
        showCouponDownloadCountDialog(item);
        Log.d(TAG, "onDwonloadButtonCliced() end.");
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh() start.");
        // Refresh reloads page 1 and replaces everything loaded so far, including pages added by
        // load-more.
        mDownType = DOWNLOAD_TYPE_REFRESH;
        getCouponList(1);
        Log.d(TAG, "onRefresh() end.");
    }

    @Override
    public void onLoadMore() {
        Log.d(TAG, "onLoadMore() start.");
        mDownType = DOWNLOAD_TYPE_MORE;
        // With 20 coupons the next page is 20 / 10 + 1 = 3. An empty list or a size not divisible
        // by ten requests page 1, though verifyLoadAble has already disabled load-more in those
        // cases.
        if (mCouponArray == null || mCouponArray.size() == 0 || mCouponArray.size() % 10 != 0) {
            getCouponList(1);
        } else {
            getCouponList(mCouponArray.size() / 10 + 1);
        }
        Log.d(TAG, "onLoadMore() end.");
    }

    /**
     * Reads mDownType when the message is handled, not the value captured when the load started,
     * so a newer load changes which indicator is closed.
     */
    private void closeDownloadUI() {
        Log.d(TAG, "closeDownloadUI() start.");
        switch (mDownType) {
        case DOWNLOAD_TYPE_FIRST:
        case DOWNLOAD_TYPE_SEARCH:
            mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_COUPON);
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
        default:
            break;
        }
        Log.d(TAG, "closeDownloadUI() end.");
    }

    private void verifyLoadAble() {
        Log.d(TAG, "verifyLoadAble() start.");
        // A non-empty size divisible by ten is taken to mean more pages may exist: 20 keeps
        // load-more on, 17 turns it off. A last page of exactly ten leaves it on for one more
        // request.
        if (mCouponArray == null || mCouponArray.size() == 0 || mCouponArray.size() % 10 != 0) {
            mPullDownView.setMore(false);
            mPullDownView.setAutoLoadMore(false);
        } else {
            mPullDownView.setMore(true);
            mPullDownView.setAutoLoadMore(true);
        }
        Log.d(TAG, "verifyLoadAble() end.");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled; once a user is present the list is reloaded from page
        // 1 with the loading dialog shown.
        if (requestCode == REQUEST_CODE_LOGIN) {
            mUserInfo = CXTXServer.getInstance().getCurrentUser();
            if (mUserInfo != null) {
                mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOAD_COUPON);
                mDownType = DOWNLOAD_TYPE_FIRST;
                getCouponList(1);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
