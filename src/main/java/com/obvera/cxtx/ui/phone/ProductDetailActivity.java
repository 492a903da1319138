/*
 * Shows one product's detail screen. It reads the product id from the launching intent, loads the
 * product on a background thread and then fills in the name, pictures, sub-classes with price,
 * shop and favorite state. Worker threads for loading, favoriting, adding to the cart and adding
 * points never touch views; they post message codes to mHandler, which updates the UI and shows
 * toasts on the main thread. mProductInfo is shared: the loader thread writes it, and click
 * handlers check it for null before use. Actions that need a user call verifyLogin first, and
 * onActivityResult refreshes the user after login.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.PictureViewPageAdapter;
import com.obvera.cxtx.unit.ProductionBasicInfo;
import com.obvera.cxtx.unit.ProductionSubClass;
import com.obvera.cxtx.unit.ShoppingCarItem;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.AdViewPage;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.RollingPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ProductDetailActivity extends Activity implements View.OnClickListener{

	private Button mBackBtn;
	private AdViewPage mViewPage;
	private PictureViewPageAdapter mViewPageAdapter;
	
	private RollingPoint mRollingPoint;
	private TextView mProductName;
	private TextView mPrice;
	private RelativeLayout mSubClassLayout;
	private TextView mSubClassView;
	private TextView mIntroducationView;
	private TextView mShopName;
	private TextView mTelephoneView;
	private LinearLayout mShopLayout;
	
	private Button mBuyBtn;
	private ImageView mShareBtn;	/**分享按钮**/
	private ImageView mFavoriteBtn;	/**收藏按钮**/
	private ImageView mShoppingCarBtn;	/**购物车按钮**/
	
	/**
	 * Message codes for mHandler. REQUEST_CODE_LOGIN sits in the same number range but is an
	 * activity request code, not a message.
	 */
	private static final int MSG_SHOW_LOAD_DIALOG = 21151;
	private static final int MSG_HIDE_LOAD_DIALOG = 21152;
	private static final int MSG_LOAD_SUCCESS = 21153;
	private static final int MSG_LOAD_FAILED = 21154;
	private static final int MSG_FAVORITE_SUCCESS = 21155;
	private static final int MSG_FAVORITE_FAILED = 21156;
	private static final int MSG_ADDTO_CAR_SUCCESS = 21157;
	private static final int MSG_ADDTO_CAR_FAILED = 21158;
	private static final int REQUEST_CODE_LOGIN = 21159;
	/**
	 * Index into mProductInfo.subClassArray that drives the price label, buy-now item and cart
	 * request; showData resets it to the cheapest entry.
	 */
	private int mCurSubClass = 0;			//当前产品子类
	
	private String mProductId;
	/**
	 * Null until the loader thread assigns it, so every reader on the main thread must allow for
	 * null.
	 */
	private ProductionBasicInfo mProductInfo;
	private MyProgressDialog mLoadDialog;
	/**
	 * Set by verifyLogin and onActivityResult; the favorite and cart threads read uid from it.
	 */
	private UserInfo mUserInfo;				//当前用户信息
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views for the worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			//加载数据
			case MSG_SHOW_LOAD_DIALOG:
				// Created lazily on the first show and then reused, so repeated loads share one
				// dialog.
				if (mLoadDialog == null) {
					mLoadDialog = new MyProgressDialog(ProductDetailActivity.this);
					mLoadDialog.setMessage(getString(R.string.downloading));
				}
				mLoadDialog.show();
				break;
			case MSG_HIDE_LOAD_DIALOG:
				if (mLoadDialog != null)
					mLoadDialog.hide();
				break;
			case MSG_LOAD_SUCCESS:
				showData();
				break;
			case MSG_LOAD_FAILED:
				String error = (String)msg.obj;
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				break;
				
			//收藏
			case MSG_FAVORITE_SUCCESS:
				// op is the value passed to favoriteProduct: 1 means just favorited, and any other
				// value is treated as cancelled.
				Integer op = (Integer)msg.obj;
				if (op == 1) {
					Toast.makeText(ProductDetailActivity.this, getString(R.string.favorite_success), Toast.LENGTH_LONG).show();
					mFavoriteBtn.setImageResource(R.drawable.icon_favorite);
					// Keeps the local flag in step with the server, so the next tap on the button
					// toggles the other way without a reload.
					mProductInfo.favorite = 1;
				} else {
					Toast.makeText(ProductDetailActivity.this, getString(R.string.cancel_favorite), Toast.LENGTH_LONG).show();
					mFavoriteBtn.setImageResource(R.drawable.icon_unfarovite);
					mProductInfo.favorite = 0;
				}
				break;
			case MSG_FAVORITE_FAILED:
				String favoriteError = (String)msg.obj;
				Toast.makeText(getApplicationContext(), favoriteError, Toast.LENGTH_LONG).show();
				break;
				
				//加入购物车
			case MSG_ADDTO_CAR_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.add_to_car), Toast.LENGTH_LONG).show();
				break;
			case MSG_ADDTO_CAR_FAILED:
				String carError = (String)msg.obj;
				Toast.makeText(getApplicationContext(), carError, Toast.LENGTH_LONG).show();
				break;
				
			default:break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProductId = getIntent().getStringExtra("id");
		setContentView(R.layout.activity_product_detail);
		initComponent();
		// Sent before the loader thread starts, so the show message is queued ahead of the
		// loader's hide message.
		mHandler.sendEmptyMessage(MSG_SHOW_LOAD_DIALOG);
		getProductionDetail();
	}

	/**
	 * 验证当前用户是否登录
	 * @return 已登录返回true,否则跳转登录界面并返回false
	 */
	private boolean verifyLogin() {
		boolean result = true;
		// Asks the server singleton on every call, so a login finished elsewhere is picked up.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		if (mUserInfo == null) {
			Intent login = new Intent(this, LoginActivity.class);
			// The caller gets false at once and skips its action; the user must tap again after
			// logging in.
			startActivityForResult(login, REQUEST_CODE_LOGIN);
			result = false;
		}
		return result;
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initComponent() {
		mBackBtn = (Button)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mViewPage = (AdViewPage) findViewById(R.id.pager);
		// Config.AD_PIC_HEIGHT is static and shared, so it is computed once as 0.375 of the screen
		// width, e.g. 1080 px wide gives 405 px.
		if (Config.AD_PIC_HEIGHT == 0) {
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			int screenWidth = dMetrics.widthPixels;
			Config.AD_PIC_HEIGHT = (int)(screenWidth * 0.375F);
		}
		mViewPage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Config.AD_PIC_HEIGHT));
		
		mRollingPoint = (RollingPoint)findViewById(R.id.rolling_View);
		mProductName = (TextView)findViewById(R.id.name);
		mPrice = (TextView)findViewById(R.id.price);
		mSubClassLayout = (RelativeLayout)findViewById(R.id.sub_class_layout);
		mSubClassLayout.setOnClickListener(this);
		mSubClassView = (TextView)findViewById(R.id.sub_class_description);
		mIntroducationView = (TextView)findViewById(R.id.introducation);
		mShopName = (TextView)findViewById(R.id.shop_name);
		mTelephoneView = (TextView)findViewById(R.id.telephone);
		mShopLayout = (LinearLayout)findViewById(R.id.shop_layout);
		mShopLayout.setOnClickListener(this);
		mShareBtn = (ImageView)findViewById(R.id.share_btn);
		mShareBtn.setOnClickListener(this);
		mFavoriteBtn = (ImageView)findViewById(R.id.favorite_btn);
		mFavoriteBtn.setOnClickListener(this);
		mShoppingCarBtn = (ImageView)findViewById(R.id.shopping_car);
		mShoppingCarBtn.setOnClickListener(this);
		mBuyBtn = (Button)findViewById(R.id.buy_btn);
		mBuyBtn.setOnClickListener(this);
		mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the dot index within the picture count before moving the indicator.
				if (position>=0 && position<mProductInfo.imgArray.size())
					mRollingPoint.setCurPoint(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Runs on the main thread from MSG_LOAD_SUCCESS. With no sub-classes it returns early and
	 * leaves every field as laid out.
	 */
	private void showData() {
		if (mProductInfo == null || mProductInfo.subClassArray == null || mProductInfo.subClassArray.size()<=0)
			return;
		
		mProductName.setText(mProductInfo.name);
		// The cheapest sub-class becomes the default selection each time data is shown.
		mCurSubClass = getLeastPrice();		//获取最低价
		setSubClasses();
		mIntroducationView.setText(mProductInfo.description);
		mShopName.setText(mProductInfo.shop_name);
		mTelephoneView.setText(mProductInfo.shop_tel);
		
		// The adapter is built only once, so later calls do not rebuild the pictures. Each page
		// uses the small variant of the image.
		if (mViewPageAdapter == null) {
			List<String> picArray = new ArrayList<String>();
			for (int i=0; i<mProductInfo.imgArray.size(); i++)
				picArray.add(mProductInfo.imgArray.get(i).small);
			mViewPageAdapter = new PictureViewPageAdapter(getApplicationContext(), picArray);
			// The dots appear only for two or more pictures; with one picture they keep their
			// layout visibility.
			if (1<picArray.size()) {
				mRollingPoint.setVisibility(View.VISIBLE);
				mRollingPoint.setPointCount(picArray.size());
				mRollingPoint.setCurPoint(0);
			}
			mViewPage.setAdapter(mViewPageAdapter);
		}
		
		if (mProductInfo.favorite == 1) {	//已收藏
			mFavoriteBtn.setImageResource(R.drawable.icon_favorite);
		} else {
			mFavoriteBtn.setImageResource(R.drawable.icon_unfarovite);
		}
	}
	
	/**
	 * 设置子类描述
	 */
	private void setSubClasses() {
		// Builds an HTML line of the label followed by every type name, each followed by the comma
		// string, with the current one wrapped in a coloured font tag. For names A, B, C and
		// current 1 this gives label + A, <font>B</font>, C.
		String subClassName = getString(R.string.classify_label);
		for (int i=0; i<mProductInfo.subClassArray.size(); i++) {
			if (mCurSubClass == i) {
				String className = "<font color=\"#fdef0a\">"+mProductInfo.subClassArray.get(i).type_name+"</font>";
				subClassName += className;
			} else {
				subClassName += mProductInfo.subClassArray.get(i).type_name;
			}
			subClassName += getString(R.string.comma);
		}
		// A comma string is appended after every name, so its last occurrence is always the
		// trailing one. Cutting there removes only that trailing separator.
		subClassName = subClassName.substring(0, subClassName.lastIndexOf(getString(R.string.comma)));		
		mSubClassView.setText(Html.fromHtml(subClassName));
		mPrice.setText(getString(R.string.price_label)+getString(R.string.rmb)+String.valueOf(mProductInfo.subClassArray.get(mCurSubClass).price));
	}

	/**
	 * 获取最低价的位置
	 * @return 最低价的index
	 */
	private int getLeastPrice() {
		// Linear scan seeded with entry 0, so it needs a non-empty list, which showData checks.
		// The strict > keeps the first index on ties: prices 5, 3, 3 give 1.
		int least = 0;
		double leastPrice = mProductInfo.subClassArray.get(0).price;
		for (int i=0; i<mProductInfo.subClassArray.size(); i++) {
			if (leastPrice > mProductInfo.subClassArray.get(i).price) {
				leastPrice = mProductInfo.subClassArray.get(i).price;
				least = i;
			}
		}
		return least;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
			
		case R.id.buy_btn:
			//立即购买			
			if (mProductInfo == null || 
					mProductInfo.subClassArray == null || mProductInfo.subClassArray.size() <= 0)
				return;
			
			// Buy-now does no login check. It builds a single-unit item for the current sub-class,
			// whose total equals the unit price, and passes it as the "item" extra, so
			// ShoppingCarItem must be Serializable or Parcelable.
			Intent shoppingIntent = new Intent(this, ShoppingActivity.class);
			ShoppingCarItem item = new ShoppingCarItem();
			ProductionSubClass subClass = mProductInfo.subClassArray.get(mCurSubClass);
			
			item.id = mProductInfo.id;
			item.img = mProductInfo.logo_path;
			item.name = mProductInfo.name;
			item.sub_type_index = String.valueOf(subClass.type_index);
			item.sub_type_name = subClass.type_name;
			item.price = subClass.price;
			item.shop_name = mProductInfo.shop_name;
			item.number = 1;
			item.total_price = subClass.price;
			item.description = mProductInfo.description;
			item.sales = subClass.sales;
			item.reserve = subClass.reserve;
			item.buy_online = subClass.buy_online;
			
			shoppingIntent.putExtra("item", item);
			startActivity(shoppingIntent);
			break;
			
		// The null check runs first, so the login screen is not opened before the data has loaded.
		case R.id.share_btn:
			//分享
			if (mProductInfo != null && verifyLogin())
				shareInfo();
			break;
			
		// A favorite flag of 0 sends op 1 (favorite); any other value sends op 2 (cancel).
		case R.id.favorite_btn:
			//收藏
			if (mProductInfo != null && verifyLogin()) {
				if (mProductInfo.favorite == 0)
					favoriteProduct(1);
				else
					favoriteProduct(2);
			}
			break;
			
		// Here verifyLogin runs first, so the login screen can open even before the data arrives.
		case R.id.shopping_car:
			//购物车
			if (verifyLogin() && mProductInfo != null && mProductInfo.subClassArray != null) {
				addToShoppingCar();
			}
			break;
			
		case R.id.sub_class_layout:
			//选择类别
			createSubClassChoiceDialog();
			break;
			
		// SINGLE_TOP reuses a ShopHomeActivity already on top instead of stacking another copy.
		case R.id.shop_layout:
			if (mProductInfo != null) {
				Intent intent = new Intent(this, ShopHomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("name", mProductInfo.shop_name);
				intent.putExtra("id", mProductInfo.shop_id);
				startActivity(intent);
			}
			break;
		default:break;
		}
	}
	
	/**
	 * 创建类别选择对话框
	 */
	private void createSubClassChoiceDialog() {
		if (mProductInfo == null || mProductInfo.subClassArray == null || mProductInfo.subClassArray.size() <= 0)
			return;
		
		final String []subClassNames = new String[mProductInfo.subClassArray.size()];
		for (int i=0; i<mProductInfo.subClassArray.size(); i++) {
			subClassNames[i] = mProductInfo.subClassArray.get(i).type_name;
		}
		
		// A plain item list; the chosen index goes straight into mCurSubClass.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.classify);
		builder.setItems(subClassNames, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in subClassNames, which was built in the same order as
				// subClassArray.
				mCurSubClass = which;
				// Redraws the highlight and price for the chosen entry without recomputing the
				// cheapest one.
				setSubClasses();
			}
		});
		// Cancel does nothing, so the previous selection stays.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * 分享信息
	 */
	private void shareInfo() {
		String shareContent = String.format(getString(R.string.share_product_content), mProductInfo.name);
		//内容超过140字时, 从前面按逗号逐段截掉
		while (true) {
			// Each pass drops everything up to and including the first full-width comma. For
			// example, 160 characters with that comma at index 30 leave 129 characters, and the
			// loop stops. Without such a comma the loop ends and the text stays as it is.
			if (shareContent.length() <= 140)
				break;
			
			int index = shareContent.indexOf("，");
			if (index == -1)
				break;
			shareContent = shareContent.substring(index + 1, shareContent.length());
		}
		// A null bitmap falls through to the text-only branch below.
		Bitmap logo = ImageLoader.mInstance.getBitmap("http://app.shop-host.example:8080/cxtx/"+mProductInfo.logo_path);
		if (logo != null) {
			//分享图片
			try {
				// The file below is built from the same "temp" name that was passed to
				// saveMyBitmap, and it is attached as the stream.
				if (ImageLoader.mInstance.saveMyBitmap(logo, "temp")) {
					//把logo保存成临时图片
					File file = new File(Environment.getExternalStorageDirectory()+"/cxtx/"+"temp.png");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, "");
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_TEXT, shareContent);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setType("image/*");
					startActivity(Intent.createChooser(intent, getString(R.string.share_shop)));
					// Points are requested once the chooser opens, whether or not the user
					// completes the share.
					updateIntegral(4);
				}
			} catch (IOException e) {
				// On this failure nothing is shared and no points are requested.
				e.printStackTrace();
			}
		} else {
			//分享信息
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, shareContent);
			intent.setType("image/*");
			startActivity(Intent.createChooser(intent, getString(R.string.share_shop)));
			updateIntegral(4);
		}
	}
	
	/**
	 * 增加分享积分
	 */
	private void updateIntegral(final int type) {
		// A fire-and-forget thread: failures are only logged, and no message reaches the UI.
		new Thread() {
			@Override
			public void run() {
				try {
					CXTXServer.getInstance().updateIntegal(type);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CXTXNetException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 收藏商品
	 * @param op:1:收藏,2:取消收藏
	 */
	private void favoriteProduct(final int op) {
		// The network call runs off the main thread. The constant 2 and op are passed through
		// unchanged, and op is posted back so the handler can update the icon.
		new Thread(){
			@Override
			public void run() {
				String errorMsg = null;
				try {
					CXTXServer.getInstance().favorite(mProductInfo.id, 2, op, mUserInfo.basic_info.uid);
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
				// Success means only that no exception was thrown.
				if (errorMsg == null) {
					Message msg = mHandler.obtainMessage(MSG_FAVORITE_SUCCESS, op);
					msg.sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(MSG_FAVORITE_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * 加入到购物车中
	 */
	private void addToShoppingCar() {
		new Thread(){
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// The cart request sends quantity 1 with a total equal to the unit price of
					// the current sub-class.
					if (mCurSubClass < mProductInfo.subClassArray.size())
						CXTXServer.getInstance().updateShoppingCart(
								mProductInfo.id, 1, mProductInfo.name, mProductInfo.subClassArray.get(mCurSubClass).type_index, 
								mProductInfo.subClassArray.get(mCurSubClass).type_name, mProductInfo.subClassArray.get(mCurSubClass).price, 1, mProductInfo.subClassArray.get(mCurSubClass).price, 
								mProductInfo.logo_path, mUserInfo.basic_info.uid);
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
				
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_ADDTO_CAR_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(MSG_ADDTO_CAR_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * 获取商品详细信息
	 */
	private void getProductionDetail() {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// Assigned from this worker thread; showData reads it only after
					// MSG_LOAD_SUCCESS, but click handlers can see it earlier.
					mProductInfo = CXTXServer.getInstance().getProductionBasicInfor(mProductId);
					// If the user cancelled the progress dialog, the thread returns without hiding
					// it or posting a result, so nothing is drawn even though mProductInfo is set.
					if (mLoadDialog != null && mLoadDialog.isCancelled())
						return;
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
				// The hide message is queued before either result message, so the dialog goes away
				// first on both paths.
				mHandler.sendEmptyMessage(MSG_HIDE_LOAD_DIALOG);
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(MSG_LOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login refreshes the user; the action that prompted it needs another
		// tap.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN)
			mUserInfo = CXTXServer.getInstance().getCurrentUser();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
