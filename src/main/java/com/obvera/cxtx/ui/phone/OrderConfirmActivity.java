/*
 * Shows the order handed over by the shopping screen and pays it. A click on submit shows a
 * progress dialog and starts pay(), whose worker thread calls PayService.pay and reports back
 * through mHandler, so every view change happens on the main thread. Success shows a toast and
 * closes the screen, while failure shows a toast and leaves it open so the user can try again. If
 * the dialog was cancelled while paying, the result is dropped without any message.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.pay.PayService;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.widget.MyProgressDialog;

/**
 * 订单确认（支付）界面
 * Shows the product, price, count, total and pay method of the order submitted on the shopping
 * screen ("item" is its ShoppingCarItem, "id" the order id) and pays it through the payment
 * service. The user is told whether the order was paid.
 */
public class OrderConfirmActivity extends Activity implements View.OnClickListener {

	private static final int MSG_SHOW_PAY_DIALOG = 1;
	private static final int MSG_HIDE_PAY_DIALOG = 2;
	private static final int MSG_PAY_SUCCESS = 3;
	private static final int MSG_PAY_FAILED = 4;

	private Button mBackBtn;
	private TextView mProductName;
	private TextView mProperty;
	private TextView mPrice;
	private TextView mCount;
	private TextView mTotalPrice;
	private Button mSubmitBtn;
	private MyProgressDialog mPayDialog;

	private ShoppingCarItem mProductInfo;
	private String mOrderId;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and dialogs for messages sent from the pay thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PAY_DIALOG:
				// Built on first use and reused for later attempts; hide keeps it for the next
				// show, and onDestroy dismisses it.
				if (mPayDialog == null) {
					mPayDialog = new MyProgressDialog(OrderConfirmActivity.this);
					mPayDialog.setMessage("正在支付，请稍候…");
				}
				mPayDialog.show();
				break;
			case MSG_HIDE_PAY_DIALOG:
				if (mPayDialog != null) {
					mPayDialog.hide();
				}
				break;
			case MSG_PAY_SUCCESS:
				Toast.makeText(OrderConfirmActivity.this, "支付成功！", Toast.LENGTH_LONG).show();
				finish();
				break;
			case MSG_PAY_FAILED:
				Toast.makeText(OrderConfirmActivity.this, "支付未完成，订单尚未付款！", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProductInfo = (ShoppingCarItem) getIntent().getSerializableExtra("item");
		mOrderId = getIntent().getStringExtra("id");
		setContentView(R.layout.activity_order_confirm);
		initComponent();
		showData();
	}

	@Override
	protected void onDestroy() {
		if (mPayDialog != null) {
			mPayDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initComponent() {
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mProductName = (TextView) findViewById(R.id.product_name);
		mProperty = (TextView) findViewById(R.id.property);
		mPrice = (TextView) findViewById(R.id.price);
		mCount = (TextView) findViewById(R.id.count);
		mTotalPrice = (TextView) findViewById(R.id.total_price);
		mSubmitBtn = (Button) findViewById(R.id.submit_order);
		mSubmitBtn.setOnClickListener(this);
	}

	/**
	 * 显示订单数据
	 */
	private void showData() {
		mProductName.setText(mProductInfo.name);
		mProperty.setText(getString(R.string.classify_label) + mProductInfo.sub_type_name);
		// Html.fromHtml renders the font tag, so only the currency sign and the price are
		// coloured.
		mPrice.setText(Html.fromHtml(getString(R.string.price_label) + "<font color=\"#fdef0a\">" + getString(R.string.rmb) + mProductInfo.price + "</font>"));
		mCount.setText(String.format(getString(R.string.order_count_text), "" + mProductInfo.number));
		// ShoppingActivity keeps total_price at price times the count it submitted.
		mTotalPrice.setText(Html.fromHtml(getString(R.string.total_label) + "<font color=\"#fdef0a\">" + mProductInfo.total_price + "</font>" + getString(R.string.yuan)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.submit_order:
			// The show message is queued before the thread starts, so it is always handled before
			// the thread's hide message, even when payment returns at once.
			mHandler.sendEmptyMessage(MSG_SHOW_PAY_DIALOG);
			pay();
			break;
		default:
			break;
		}
	}

	// 支付订单
	private void pay() {
		new Thread() {
			@Override
			public void run() {
				// Blocks this worker thread until the payment service answers; the amount paid is
				// the item's total_price as received, not recomputed here.
				boolean paid = PayService.pay(mOrderId, mProductInfo.name, mProductInfo.description, mProductInfo.total_price);
				// A cancelled dialog stops the thread here, so neither the hide message nor any
				// result toast is sent.
				if (mPayDialog != null && mPayDialog.isCancelled()) {
					return;
				}
				mHandler.sendEmptyMessage(MSG_HIDE_PAY_DIALOG);
				if (paid) {
					mHandler.sendEmptyMessage(MSG_PAY_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(MSG_PAY_FAILED);
				}
			}
		}.start();
	}
}
