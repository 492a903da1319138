/*
 * Shows one product taken from the "item" extra, lets the user change the quantity, and submits an
 * order for it. The quantity watcher keeps the item's number and total_price in step with the edit
 * box. The confirm button checks login, the count, online buying and stock, then submitOrder runs
 * the server call on a thread. That thread stores the response in mSubmitResult and reports
 * through mHandler, which hides the progress dialog and then shows either a result dialog offering
 * payment or a toast with the error.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.OrderSubmitResponse;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * 商品购买界面
 */
public class ShoppingActivity extends Activity implements View.OnClickListener {

	//文字
	private TextView mProductName;
	private TextView mProductColor;
	private TextView mProductPrice;
	private TextView mAddress;
	private TextView mTotalPrice;
	//编辑框
	private EditText mCountEdit;
	//按钮
	private Button mConfirmBtn;
	private Button mBackBtn;
	// 加载
	private MyProgressDialog mSubmitOrderDialog;
	
	//图片
	private ImageView mProductIconView;
	
	/**
	 * The product being bought; the quantity watcher writes number and total_price into it, and
	 * the pay button passes it to the payment screen.
	 */
	private ShoppingCarItem mProductInfo;
	/**
	 * Written by the submit thread before it sends the success message, and read by
	 * showResultDialog on the UI thread.
	 */
	private OrderSubmitResponse mSubmitResult;

	private static final int DIALOG_ID_NOT_SUPPORT_ONLINE_BUY = 1235;
	private static final int DIALOG_ID_RESERVE = 1236;
	
	
	private static final int MSG_SHOW_SUBMIT_DIALOG = 1231;
	private static final int MSG_HIDE_SUBMIT_DIALOG = 1232;
	private static final int MSG_SUBMIT_ORDER_SUCCESS = 1233;
	private static final int MSG_SUBMIT_ORDER_FAILED = 1234;
	

	/**
	 * Messages arrive in the order the submit thread sends them, so the dialog is hidden before
	 * the result is shown.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_SUBMIT_DIALOG:
				if(mSubmitOrderDialog == null){
					mSubmitOrderDialog = new MyProgressDialog(ShoppingActivity.this);
					mSubmitOrderDialog.setMessage(getString(R.string.submitting_order));
				}
				mSubmitOrderDialog.show();
				break;

			case MSG_HIDE_SUBMIT_DIALOG:
				if(mSubmitOrderDialog != null){
					// Hidden, not dismissed, so the same dialog is shown again for a later submit.
					mSubmitOrderDialog.hide();
				}
				break;

			case MSG_SUBMIT_ORDER_SUCCESS:
				showResultDialog();
				break;
				
			case MSG_SUBMIT_ORDER_FAILED:
				String errorMsg = (String) msg.obj;
				Toast.makeText(ShoppingActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				break;
				
			default:
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//得到Intent中的商品实体
		 mProductInfo = (ShoppingCarItem)getIntent().getSerializableExtra("item");
		
		setContentView(R.layout.activity_shopping);
		initComponent();
		showData();
	}
	
	@Override
	protected void onStop() {
		// Managed dialogs are dropped on stop, so the next showDialog builds them again through
		// onCreateDialog.
		removeDialog(DIALOG_ID_NOT_SUPPORT_ONLINE_BUY);
		removeDialog(DIALOG_ID_RESERVE);
		super.onStop();
	}
	
	/**
	 * Reads mSubmitResult, so it must run only after a successful submit. Pay opens the order
	 * confirmation with the item and the order id, return home brings HomeActivity forward, and
	 * cancel only closes the dialog.
	 */
	private void showResultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingActivity.this);
		builder.setTitle(R.string.submit_order_success);
		builder.setMessage( String.format(getString(R.string.submit_id), mSubmitResult.order_id));
		builder.setPositiveButton(R.string.now_pay, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//点去支付时，要传递此商品的信息到支付Activity ，并且要传递订单ID
				Intent intentPay = new Intent(ShoppingActivity.this,OrderConfirmActivity.class);
				intentPay.putExtra("item", mProductInfo);
				intentPay.putExtra("id", mSubmitResult.order_id);
				startActivity(intentPay);
			}
		});
		builder.setNeutralButton(R.string.return_home, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intentReturnHome = new Intent(ShoppingActivity.this,HomeActivity.class );
				intentReturnHome.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentReturnHome);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	private void initComponent(){
		mBackBtn=(Button)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		mProductIconView =(ImageView)findViewById(R.id.product_icon);
		mProductName = (TextView)findViewById(R.id.product_name);
		mProductColor=(TextView)findViewById(R.id.color);
		mProductPrice=(TextView) findViewById(R.id.price);
		mAddress =(TextView)findViewById(R.id.address);
		
		mCountEdit = (EditText)findViewById(R.id.count_edit);
		mTotalPrice=(TextView)findViewById(R.id.total_price);
		
		mConfirmBtn = (Button)findViewById(R.id.confirm_buy);
		mConfirmBtn.setOnClickListener(this);
		
		//编辑框数量改变事件监听器
		mCountEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
					// Blank text, and a number of ten or more digits, which may not fit in an int,
					// are skipped and the last total stays on screen. For example, a price of 12.5
					// with "3" gives a total of 37.5.
					if(s!=null&&!s.toString().equals("")&&s.length()<10){
						mProductInfo.number=Integer.valueOf(s.toString());
						double totalPrice=mProductInfo.price *Integer.valueOf(s.toString()).intValue();
						mProductInfo.total_price=totalPrice;
						mTotalPrice.setText(Html.fromHtml(getString(R.string.total_label) +"<font color=\"#fdef0a\">" + totalPrice + "</font>"+getString(R.string.yuan)));
					}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * 
	 * 显示数据
	 */
	private void showData(){
		ImageLoader.mInstance.getBitmap(getApplicationContext(), mProductIconView, "http://app.shop-server.example:8080/data/"+mProductInfo.img);
		mProductName.setText(mProductInfo.name);
		mProductColor.setText(getString(R.string.classify_label )+mProductInfo.sub_type_name);
		mProductPrice.setText(Html.fromHtml(getString(R.string.price_label) +"<font color=\"#fdef0a\">"+getString(R.string.rmb)+ mProductInfo.price + "</font>"));
		mAddress.setText(getString(R.string.business_label )+mProductInfo.shop_name);
		// Setting the count fires the quantity watcher. The total is also computed here, so a
		// price of 20.0 and a number of 2 show 40.0.
		mCountEdit.setText(String.valueOf(mProductInfo.number));
		double totalPrice=mProductInfo.price * mProductInfo.number;
		mTotalPrice.setText(Html.fromHtml(getString(R.string.total_label) +"<font color=\"#fdef0a\">" + totalPrice + "</font>"+getString(R.string.yuan)));
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.confirm_buy:
				
				// A user who is not logged in is sent to the login screen; the order is submitted
				// by a later click.
				if(CXTXServer.getInstance().getCurrentUser() == null){
					startActivity(new Intent(ShoppingActivity.this, LoginActivity.class));
					break;
				}
				
				String count = mCountEdit.getText().toString().trim();
				
				//检查输入的数量是否正确
				if(count==null||count.equals("")||count.length()<10&&Integer.valueOf(count).intValue()<=0){
					Toast.makeText(getApplicationContext(),getString(R.string.order_count_notify), Toast.LENGTH_LONG).show();
					
				}else if(mProductInfo.buy_online==0){
					
					//判断此商品是否支持网上购买
					showDialog(DIALOG_ID_NOT_SUPPORT_ONLINE_BUY);
					
				}else if(count.length()>=10||Integer.valueOf(count).intValue()>mProductInfo.reserve || mProductInfo.reserve==0){
					
					//判断此商品的库存是否够
					showDialog(DIALOG_ID_RESERVE);
					
				}else{
					mHandler.sendEmptyMessage(MSG_SHOW_SUBMIT_DIALOG);
					// The count is read again from the box, while the total sent is the one the
					// quantity watcher last stored in mProductInfo.
					submitOrder(mProductInfo.id, mProductInfo.name, mProductInfo.sub_type_index, mProductInfo.sub_type_name, mProductInfo.price, Integer.valueOf(count), mProductInfo.total_price);
				}
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Builds the two fixed alert dialogs by id; any other id goes to the default.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		AlertDialog.Builder builder;
		
		if(id==DIALOG_ID_NOT_SUPPORT_ONLINE_BUY){
			builder = new AlertDialog.Builder(this);
			builder.setMessage("此商品不支持在线购买！")
				.setPositiveButton("知道了",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){

					}
				});
			dialog = builder.create();
		}else if(id==DIALOG_ID_RESERVE){
			builder = new AlertDialog.Builder(this);
			builder.setMessage("库存不足！")
				.setPositiveButton("知道了",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){

					}
				});
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	
	private void submitOrder(final String product_id ,final String product_name ,final String sub_class_id , final String sub_class_name ,final double price ,final int count ,final double total_price ){
		new Thread(){
			String errorMsg = null;
			@Override
			public void run() {
				try {
					// The result is stored before the cancel check. After a cancel nothing is
					// posted, so the dialog is left as it is and no result appears.
					mSubmitResult = CXTXServer.getInstance().submitOrder(product_id, product_name, sub_class_id, sub_class_name, price, count, total_price);
					if(mSubmitOrderDialog != null 
							&& mSubmitOrderDialog.isCancelled()){
						return;
					}
				} catch (IOException e) {
					// A failure without a message gets a fixed fallback text, so the toast is
					// never empty.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
					e.printStackTrace();
				}
				// Sent for success and failure alike, always before the result message.
				mHandler.sendEmptyMessage(MSG_HIDE_SUBMIT_DIALOG);
				if(errorMsg == null){
					mHandler.sendEmptyMessage(MSG_SUBMIT_ORDER_SUCCESS);
				}else{
					Message msg = mHandler.obtainMessage(MSG_SUBMIT_ORDER_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
			
		}.start();
	}
}
