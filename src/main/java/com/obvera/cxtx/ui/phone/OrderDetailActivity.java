/*
 * Shows one order's detail. onCreate reads the order from the intent and the uid of the current
 * user, shows a progress dialog and starts getOrderDetail, whose worker thread fetches the
 * OrderDetail from CXTXServer into mOrderDetail. The thread then posts messages to mHandler on the
 * main thread, which hides the dialog and either calls showUI or toasts the error text. showUI
 * fills three sections, the status strip, the product and the order information, and makes each
 * visible once its views are filled. A cancelled dialog stops the thread from posting anything.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.OrderDetail;
import com.obvera.cxtx.unit.OrderItem;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * 订单详情界面
 * Loads the detail of the order passed as the "item" extra (an OrderItem) and shows the order's
 * stage, its product and its timeline.
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {

	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_FAILED = 4;

	private Button mBackBtn;
	// 订单状态
	private LinearLayout mStatusLayout;
	private TextView mStatusPrePay;
	private TextView mStatusPay;
	private TextView mStatusFinish;
	// 商品
	private LinearLayout mDetails;
	private ImageView mImage;
	private TextView mName;
	private TextView mSubType;
	private TextView mPrice;
	private TextView mShopName;
	private TextView mCount;
	private TextView mTotalPrice;
	private TextView mRedeemCode;
	// 订单信息
	private LinearLayout mDetailsInfo;
	private TextView mOrderId;
	private TextView mPayOrderId;
	private TextView mOrderTime;
	private TextView mPayTime;

	private MyProgressDialog mDownloadDialog;
	private OrderItem mItem;
	private UserInfo mUserInfo;
	private OrderDetail mOrderDetail;

	/**
	 * Messages are handled on the main thread, the only place views are touched;
	 * MSG_DOWNLOAD_FAILED carries its error text in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				// Built on first show and kept; onDestroy dismisses it so the dialog window does
				// not outlive the activity.
				if (mDownloadDialog == null) {
					mDownloadDialog = new MyProgressDialog(OrderDetailActivity.this);
					mDownloadDialog.setMessage(getString(R.string.downloading_order_detail));
				}
				mDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mDownloadDialog != null) {
					mDownloadDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_SUCCESS:
				showUI();
				break;
			case MSG_DOWNLOAD_FAILED:
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);
		mItem = (OrderItem) getIntent().getSerializableExtra("item");
		// The order list is only reachable while logged in, so a current user is expected.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		initView();

		// Queued before the worker starts, so the show is handled before the worker's hide
		// message.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		// The uid comes from the user captured above, so it stays fixed for this load even if the
		// current user changes meanwhile.
		getOrderDetail(mUserInfo.basic_info.uid, mItem.order_id);
	}

	@Override
	protected void onDestroy() {
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
		}
		super.onDestroy();
	}

	public void initView() {
		mBackBtn = (Button) findViewById(R.id.orderdetail_back);
		mBackBtn.setOnClickListener(this);

		mStatusLayout = (LinearLayout) findViewById(R.id.orderdetail_status_layout);
		mStatusPrePay = (TextView) findViewById(R.id.orderdetail_status_pre_pay);
		mStatusPay = (TextView) findViewById(R.id.orderdetail_status_pay);
		mStatusFinish = (TextView) findViewById(R.id.orderdetail_status_finish);

		mDetails = (LinearLayout) findViewById(R.id.orderdetail_details);
		mImage = (ImageView) findViewById(R.id.order_detail_img);
		mName = (TextView) findViewById(R.id.order_detail_name);
		mSubType = (TextView) findViewById(R.id.order_detail_sub_type);
		mPrice = (TextView) findViewById(R.id.order_detail_price);
		mShopName = (TextView) findViewById(R.id.order_detail_shop_name);
		mCount = (TextView) findViewById(R.id.order_detail_count);
		mTotalPrice = (TextView) findViewById(R.id.order_detail_total_price);
		mRedeemCode = (TextView) findViewById(R.id.order_detail_duihuanma);

		mDetailsInfo = (LinearLayout) findViewById(R.id.orderdetail_details_info);
		mOrderId = (TextView) findViewById(R.id.order_detail_order_id);
		mPayOrderId = (TextView) findViewById(R.id.order_detail_order_zhifubao_id);
		mOrderTime = (TextView) findViewById(R.id.order_detail_order_time);
		mPayTime = (TextView) findViewById(R.id.order_detail_pay_time);
	}

	private void getOrderDetail(final String uid, final String orderId) {
		new Thread() {
			@Override
			public void run() {
				// Stays null when the load succeeds; each of the three failure types sets it to
				// its exception's message, and that value decides which message is posted below.
				String errorMsg = null;
				try {
					// mOrderDetail is assigned before MSG_DOWNLOAD_SUCCESS is sent, so showUI on
					// the main thread reads the loaded object.
					mOrderDetail = CXTXServer.getInstance().getOrderDetail(uid, orderId);
					// If the user cancelled the dialog, the thread quits without hiding the dialog
					// or posting success, and the loaded detail is never shown.
					if (mDownloadDialog != null && mDownloadDialog.isCancelled()) {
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

				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					// obtainMessage puts errorMsg in msg.obj, where the handler casts it back to
					// String.
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	// 显示订单详情
	private void showUI() {
		// Status 1 waits for payment, 2 is paid and 3 finished; every stage reached is lit.
		int status = mOrderDetail.order_info.status;
		// Each stage uses >=, so every stage up to the current one is lit: status 2 lights pre-pay
		// and pay but not finish, and status 0 lights none.
		mStatusPrePay.setBackgroundResource(status >= 1 ? R.drawable.order_prepay_focus_bg : R.drawable.order_prepay_bg);
		mStatusPay.setBackgroundResource(status >= 2 ? R.drawable.order_pay_focus_bg : R.drawable.order_pay_bg);
		mStatusFinish.setBackgroundResource(status >= 3 ? R.drawable.order_finish_focus_bg : R.drawable.order_finish_bg);
		mStatusLayout.setVisibility(View.VISIBLE);

		// The image is requested only when the detail names one; otherwise mImage is left
		// unchanged.
		if (mOrderDetail.product_info.img != null) {
			ImageLoader.mInstance.getBitmap(this, mImage,
					"http://app.shopserver.example:8080/cxtx/" + mOrderDetail.product_info.img);
		}
		mName.setText(mOrderDetail.product_info.name);
		mSubType.setText(mOrderDetail.product_info.sub_type);
		mPrice.setText(getString(R.string.rmb) + mOrderDetail.product_info.price);
		mShopName.setText(String.format(getString(R.string.order_detail_shop_name_text),
				mOrderDetail.product_info.shop_name));
		// The count and the total are turned into Strings before formatting, so the format strings
		// receive text rather than numbers.
		mCount.setText(String.format(getString(R.string.order_count_text),
				"" + mOrderDetail.order_info.count));
		mTotalPrice.setText(String.format(getString(R.string.order_detail_total_price),
				"" + mOrderDetail.order_info.total_price));
		// The redeem code is shown exactly as the server sent it, with no label added.
		mRedeemCode.setText(mOrderDetail.order_info.redeem_code);
		mDetails.setVisibility(View.VISIBLE);

		mOrderId.setText(mOrderDetail.order_info.order_id);
		mPayOrderId.setText(String.format(getString(R.string.order_detail_zhifubao_id_text),
				mOrderDetail.order_info.alipay_order_id));
		mOrderTime.setText(String.format(getString(R.string.order_detail_order_time_text),
				mOrderDetail.timeline_info.submit_time));
		mPayTime.setText(String.format(getString(R.string.order_detail_pay_time_text),
				mOrderDetail.timeline_info.pay_time));
		mDetailsInfo.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderdetail_back:
			finish();
			break;
		default:
			break;
		}
	}
}
