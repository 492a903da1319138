/*
 * Shows a five-floor building map that the user can pan, pinch-zoom and tap, and loads shop
 * markers and the user's own position from a server. Touches on the root layout go to one of two
 * detectors: single-finger events go to the gesture detector, and multi-finger events, or any
 * event while a pinch is under way (mOnScale), go to the scale detector. A long press or a scanned
 * code starts a worker thread that calls CXTXServer and then posts show, hide, success or failure
 * messages to mHandler, which runs the dialogs and the drawing on the main thread. switchFloor
 * keeps mCurFloor, the floor label and the map bitmap in step, and the label text is what the
 * store lookups compare against each store's floor.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.obvera.cxtx.R;
import com.obvera.cxtx.client.android.CaptureActivity;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.FloorShopInfo;
import com.obvera.cxtx.unit.LocationShop;
import com.obvera.cxtx.unit.ShopInMap;
import com.obvera.cxtx.widget.CustomPopupWindow;
import com.obvera.cxtx.widget.GestureDetector;
import com.obvera.cxtx.widget.ImageViewTouch;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.ScaleGestureDetector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Listens for clicks on the back button, the floor label and the scan button, and is also the map
 * view's shop callback, so OnShopClicked receives the taps that ImageViewTouch resolves to a shop.
 */
public class CXTXFloorMap extends Activity implements View.OnClickListener,
		ImageViewTouch.OnShopClicked {

	/**
	 * Radius in map coordinates, used as the local filter in calculateShopDistance and as distance
	 * arguments to downFloorShopList; a store at (120,160) seen from (0,0) is exactly 200 away and
	 * is still drawn, since the test is <=.
	 */
	private static final int SHOW_SHOP_DISTANCE = 200;
	/**
	 * Message codes for mHandler; each show/hide pair and each success/failed pair belongs to one
	 * kind of background request, either nearby shops or my location.
	 */
	private static final int MSG_SHOW_GET_NEARBY_SHOP_LIST = 123;
	private static final int MSG_HIDE_GET_NEARBY_SHOP_LIST = 124;
	private static final int MSG_GET_NEARBY_SHOP_LIST_SUCCESS = 125;
	private static final int MSG_GET_NEARBY_SHOP_LIST_FAILED = 126;
	private static final int MSG_SHOW_GET_MY_LOCATION = 127;
	private static final int MSG_HIDE_GET_MY_LOCATION = 128;
	private static final int MSG_GET_MY_LOCATION_SUCCESS = 129;
	private static final int MSG_GET_MY_LOCATION_FAILED = 130;

	private TextView mFlooerIndicator;
	private Button mBackBtn;
	private ImageButton mScannerBtn;
	private RelativeLayout mMapBar;
	private RelativeLayout mRootLayout;
	private RelativeLayout mTitleLayout;
	private ImageViewTouch mTouchView;
	private CustomPopupWindow mPopUpMenu;
	private GestureDetector mGestureDetector;
	private ZoomButtonsController mZoomButtonsController;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Written by the nearby-shop worker thread and read by the handler on
	 * MSG_GET_NEARBY_SHOP_LIST_SUCCESS; each long press replaces the whole list.
	 */
	private List<FloorShopInfo> mShopInfo;
	private MyProgressDialog mDownNearbyDialog;
	/**
	 * Matched in onActivityResult, so only results coming back from the scanner start a location
	 * lookup.
	 */
	private static final int REQUEST_CODE_SCAN_SHOP = 12;
	private MyProgressDialog mMyLocationDialog;

	/**
	 * True from onScaleBegin until onScaleEnd; while it is set, the root touch listener sends
	 * every event to the scale detector and onScroll ignores pans.
	 */
	private boolean mOnScale = false;
	/**
	 * Starts at 0, which no floor case matches, so the first switchFloor(1) in onCreate is not
	 * skipped by the unchanged-floor check.
	 */
	private int mCurFloor = 0; 

	/**
	 * Set in onStop and cleared in onStart; dispatchTouchEvent swallows every touch while it is
	 * true.
	 */
	private boolean mPaused;

	/**
	 * Store list from the ShopInMap singleton, searched by findShop and calculateShopDistance; it
	 * is assigned at the end of onCreate and must be set before either of them runs.
	 */
	private List<ShopInMap.Store> mMapStoreList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cxtx_floor_map);

		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		mFlooerIndicator = (TextView) findViewById(R.id.floor_indicator);
		mFlooerIndicator.setOnClickListener(this);
		mScannerBtn = (ImageButton) findViewById(R.id.open_scanner);
		mScannerBtn.setOnClickListener(this);
		mMapBar = (RelativeLayout) findViewById(R.id.floor_map_bar);
		mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		mTouchView = (ImageViewTouch) findViewById(R.id.floor_map);
		// Loads floor 1 before the location and shop bitmaps are handed to the view; switchFloor
		// clears the view and resets its base image.
		switchFloor(1);
		mTouchView.setOnShopClickedListener(this);
		mTouchView.setLocationBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.my_location));
		mTouchView.setShopBg(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.map_shop_bg));
		setupZoomButtonController(mTouchView);
		setupOnTouchListeners(mRootLayout);
		
		mMapStoreList = ShopInMap.getInstance().getList();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.floor_indicator:
			createPopupWindow();
			break;
		case R.id.open_scanner:
			// 打开扫描界面扫描条形码或二维码
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN_SHOP);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only a successful scan request is handled here; a cancelled scan or any other request
		// goes straight to the superclass.
		if (RESULT_OK == resultCode && REQUEST_CODE_SCAN_SHOP == requestCode) {
			if (data != null) {
				// The scanner returns its decoded code under the "text" extra; when that value is
				// missing, the illegal-shop toast is shown instead.
				String qrcode = data.getStringExtra("text");
				if (qrcode != null) {
					if (mTouchView != null) { 
						// The progress dialog is shown through the handler before the worker
						// starts, so the worker can later check whether the user cancelled it.
						mHandler.sendEmptyMessage(MSG_SHOW_GET_MY_LOCATION);
						getMyLocation(qrcode);
					}
				}else {
					Toast.makeText(getApplicationContext(), getString(R.string.scanner_shop_illgel),
						Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Linear search for a store whose id matches and whose floor string equals the floor label
	 * text, such as "2F"; a store with the right id on another floor is skipped, and a null id
	 * always gives null.
	 */
	private ShopInMap.Store findShop(String id) {
		
		for (int i = 0; i < mMapStoreList.size(); i++) {
			ShopInMap.Store s = mMapStoreList.get(i);
			if (s != null && s.id != null && id != null) {
				if (s.floor != null && s.floor.equals(mFlooerIndicator.getText().toString().trim())) {
					if (s.id.equals(id)) { // found it. right now
						return s;
					}
				}
			}
		}
		return null;
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	private void setupZoomButtonController(View rootView) {
		// The controller starts invisible with its own zoom controls hidden; onZoom steps the map
		// view in or out and then refreshes which directions are allowed.
		mZoomButtonsController = new ZoomButtonsController(rootView);
		mZoomButtonsController.setVisible(false);
		mZoomButtonsController.setZoomSpeed(100);
		mZoomButtonsController.getZoomControls().setVisibility(View.GONE);

		mZoomButtonsController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {

					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							updateZoomButtonsEnabled();
						}
					}

					public void onZoom(boolean zoomIn) {
						if (zoomIn) {
							mTouchView.zoomIn();
						} else {
							mTouchView.zoomOut();
						}
						updateZoomButtonsEnabled();
					}
				});
	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this,
				new MyGestureListener(), null, true /* ignoreMultitouch */);

		mScaleGestureDetector = new ScaleGestureDetector(this,
				new MyOnScaleGestureListener());

		// Returns true for every event, so the root layout consumes all touches; mOnScale is
		// checked first, so a pinch keeps going to the scale detector even when only one finger
		// remains.
		View.OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (!mOnScale && event.getPointerCount() == 1) {
					mGestureDetector.onTouchEvent(event);
				} else {
					mScaleGestureDetector.onTouchEvent(event);
				}
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	public void onStart() {
		super.onStart();
		mPaused = false;

	}

	public void onStop() {
		super.onStop();
		mPaused = true;
		// After their server call, the worker threads test isCancelled on these dialogs and return
		// early when it is true, posting nothing, not even the hide message.
		if (mMyLocationDialog != null) {
			mMyLocationDialog.cancel();
		}
		if (mDownNearbyDialog != null) {
			mDownNearbyDialog.cancel();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mPaused) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	private void updateZoomButtonsEnabled() {

		ImageViewTouch imageView = mTouchView;
		float scale = imageView.getScale();
		// Zoom-in is enabled below the view's mMaxZoom and zoom-out only above 1x, so at exactly
		// 1x only zoom-in is offered.
		mZoomButtonsController.setZoomInEnabled(scale < imageView.mMaxZoom);
		mZoomButtonsController.setZoomOutEnabled(scale > 1);
	}

	protected void onDestroy() {
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}
		// Recycles the displayed map bitmap before the view is cleared; after this the view must
		// not draw that bitmap again.
		mTouchView.mBitmapDisplayed.recycle();
		mTouchView.clear();
		super.onDestroy();
	}

	/**
	 * Looks up the platform's internal status_bar_height dimension id by reflection and converts
	 * it to pixels; on any failure the stack trace is printed and 0 is returned.
	 */
	private int getStatusBarHeight() {
		int sbar = 0;

		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();

			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sbar;
	}

	@Override
	public void OnShopClicked(String shopName, String shopId) {
		// A null or empty id shows a short toast instead of opening the shop page; name and id are
		// passed as the "name" and "id" extras.
		if ((shopId != null) && (!shopId.equals(""))) {
			Intent intent = new Intent(this, ShopHomeActivity.class);
			intent.putExtra("name", shopName);
			intent.putExtra("id", shopId);
			this.startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "商铺ID为空！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Draws a marker for each store that is on the floor shown in the label, has a non-empty area
	 * and lies within SHOW_SHOP_DISTANCE of pf; an empty label draws nothing.
	 */
	private void calculateShopDistance(PointF pf) {
		String floor = mFlooerIndicator.getText().toString().trim();
		for (int i = 0; i < mMapStoreList.size(); i++) {
			ShopInMap.Store s = mMapStoreList.get(i);
			if (s != null && floor != null && !floor.equals("")) {
				if (s.floor != null && s.floor.equals(floor) && s.area != null && !s.area.equals("")) {
					double distance = getDistance(pf.x, pf.y, s.x, s.y);
					if (distance <= SHOW_SHOP_DISTANCE) {
						mTouchView.drawShop(s.name, s.id, s.area, s.x, s.y);
					}
				}
			}
		}
	}

	/**
	 * Euclidean distance in map coordinates: from (10,10) to (13,14) gives dx 3 and dy 4, so the
	 * result is 5.
	 */
	public double getDistance(final float x1, final float y1, final float x2,
			final float y2) {
		float dx = Math.abs(x1 - x2);
		float dy = Math.abs(y1 - y2);
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * This double overload returns metres between two latitude/longitude points through
	 * Location.distanceBetween; calls with float arguments resolve to the float overload instead.
	 */
	public double getDistance(final double lat1, final double lon1,
			final double lat2, final double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	/**
	 * Builds a new popup each time the floor label is tapped; list position 0 maps to floor 1, so
	 * the floor_map_choose entries must be in order from floor 1 to 5.
	 */
	private void createPopupWindow() {
		String[] shopTypeArray = getResources().getStringArray(
				R.array.floor_map_choose);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.floor_popup_menu_bg, null);

		ListView lv = (ListView) layout.findViewById(R.id.listview);
		lv.setCacheColorHint(0); // 解决背景黑色的问题
		ArrayAdapter arrayAdapter = new ArrayAdapter(
				getApplicationContext(), R.layout.map_floor_item,
				shopTypeArray);
		lv.setAdapter(arrayAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.switch_map), Toast.LENGTH_SHORT)
						.show();
				switchFloor(1 + position);
				closePopupWindow();
			}

			
		});
		mPopUpMenu = new CustomPopupWindow(mMapBar);
		mPopUpMenu.setContentView(layout);
		mPopUpMenu.showDropDown(0, -15);
	}

	/**
	 * Does nothing when the floor is already shown; for a number outside 1 to 5, mCurFloor is
	 * still updated, but the label and the map are left as they were.
	 */
	private void switchFloor(final int flooer) {
		if (flooer != mCurFloor) {
			mCurFloor = flooer;
			String floor;
			int resId;
			switch (flooer) {
			case 1:
				floor = "1F";
				resId = R.drawable.flooer_map_one;
				break;
			case 2:
				floor = "2F";
				resId = R.drawable.flooer_map_two;
				break;
			case 3:
				floor = "3F";
				resId = R.drawable.flooer_map_three;
				break;
				
			case 4:
				floor = "4F";
				resId = R.drawable.flooer_map_four;
				break;
			case 5:
				floor = "5F";
				resId = R.drawable.flooer_map_five;
				break;
			default:
				return;
			}
			// findShop and calculateShopDistance compare store floors against this label text, so
			// store floor values must use the same "1F" to "5F" form.
			mFlooerIndicator.setText(floor);
			mTouchView.clear();
			mTouchView.setImageBitmapResetBase(BitmapFactory.decodeResource(
					this.getResources(), resId), true);
		}
	}

	private void closePopupWindow() {
		if (mPopUpMenu != null) {
			mPopUpMenu.dismiss();
		}
	}

	public class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mOnScale) {
				return true;
			}
			if (mPaused)
				return false;

			mTouchView.panBy(-distanceX, -distanceY);
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			// Re-centres the map on both axes whenever a finger lifts, including at the end of a
			// pan.
			mTouchView.center(true, true);
			return super.onUp(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mZoomButtonsController.setVisible(false);
			// Hides the zoom buttons, then shifts the tap up by the title bar height to move it
			// from root-layout space into map-view space.
			mTouchView.onClicked(e.getX(), e.getY() - mTitleLayout.getHeight());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (e.getPointerCount() == 1) {
				// Shows the dialog, then asks the server for shops near the point that
				// onLongClicked returns, on the current floor and with the image size.
				PointF p = mTouchView.onLongClicked(e.getX(), e.getY() - mTitleLayout.getHeight());
				mHandler.sendEmptyMessage(MSG_SHOW_GET_NEARBY_SHOP_LIST);
				getShopList(mCurFloor, p.x, p.y, mTouchView.getImageWidth(),
						mTouchView.getImageHeight());
				mTouchView.invalidate();
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return false;
			// Double tap toggles zoom: above 2x it resets to 1x, otherwise it zooms to 5.6x around
			// the tapped point, shifted up by the title bar height as taps are.
			if (mTouchView.getScale() > 2F) {
				mTouchView.zoomTo(1F);
			} else {
				mTouchView.zoomToPoint(5.6F, e.getX(), e.getY() - mTitleLayout.getHeight());
			}
			return true;
		}
	}

	public class MyOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Last scale and focus point from onScale, kept so that onScaleEnd can apply a clamped
		 * final zoom at the same point.
		 */
		float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			updateZoomButtonsEnabled();
			// Clamps the scale to the view's range; if mMaxZoom were 4, a pinch ending at 5.2
			// would settle at 4.
			if (currentScale > mTouchView.mMaxZoom) {
				currentScale = mTouchView.mMaxZoom;
			} else if (currentScale < mTouchView.mMinZoom) {
				currentScale = mTouchView.mMinZoom;
			}
			mTouchView.zoomToNoCenter(currentScale, currentMiddleX,
					currentMiddleY);
			// Cleared last, so that later single-finger events go back to the gesture detector.
			mOnScale = false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector, float middleX,
				float middleY) {
			// The fingers' middle is shifted up by the title bar height so it matches the map
			// view, as taps are.
			middleY -= mTitleLayout.getHeight();
			// The target is the current scale times the detector's step factor: at 2x with a
			// factor of 1.1 it becomes 2.2.
			float deltaScale = mTouchView.getScale() * detector.getScaleFactor();
			currentScale = deltaScale;
			currentMiddleX = middleX;
			currentMiddleY = middleY;
			// The zoom is applied live only while the gesture is in progress; the clamped final
			// value is set in onScaleEnd.
			if (detector.isInProgress()) {
				mTouchView.zoomToNoCenter(deltaScale, middleX, middleY);
			}
			return true;
		}
	}

	/**
	 * Runs the server request off the main thread; the coordinates and the image size are
	 * truncated to int, so 123.9 becomes 123.
	 */
	private void getShopList(final int floor, final float x, final float y,
			final float width, final float height) {
		new Thread() {
			public void run() {
				String errorMsg = null;
				try {
					mShopInfo = CXTXServer
							.getInstance()
							.downFloorShopList(floor,
									Float.valueOf(x).intValue(),
									Float.valueOf(y).intValue(),
									SHOW_SHOP_DISTANCE, 1, SHOW_SHOP_DISTANCE,
									Float.valueOf(width).intValue(),
									Float.valueOf(height).intValue());
					// When the dialog was cancelled, for example in onStop, the thread returns
					// with nothing posted, so the list is stored but never drawn.
					if (mDownNearbyDialog != null && mDownNearbyDialog.isCancelled()) {
						return;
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
				// The hide message is posted before the outcome; the result counts as a success
				// when no caught exception has set errorMsg.
				mHandler.sendEmptyMessage(MSG_HIDE_GET_NEARBY_SHOP_LIST);
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_GET_NEARBY_SHOP_LIST_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_GET_NEARBY_SHOP_LIST_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Created during construction on the main thread, so its messages run there, and all dialog
	 * and view work for the worker threads is done here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_GET_NEARBY_SHOP_LIST:
				// Each dialog is created the first time it is needed and reused afterwards; hide
				// keeps it for the next request.
				if (mDownNearbyDialog == null) {
					mDownNearbyDialog = new MyProgressDialog(CXTXFloorMap.this);
					mDownNearbyDialog.setMessage("正在获取附近商铺列表...");
				}
				mDownNearbyDialog.show();
				break;
			case MSG_HIDE_GET_NEARBY_SHOP_LIST:
				if (mDownNearbyDialog != null) {
					mDownNearbyDialog.hide();
				}
				break;

			case MSG_GET_NEARBY_SHOP_LIST_SUCCESS:
				if (mShopInfo != null && mShopInfo.size() > 0) {
					Iterator<FloorShopInfo> it = mShopInfo.iterator();
					while (it.hasNext()) {
						FloorShopInfo shopInfo = it.next();
						mTouchView.drawShop(shopInfo.shopName, shopInfo.shopId,
								shopInfo.areaName, (float) shopInfo.locationX,
								(float) shopInfo.locationY);
					}
					mTouchView.invalidate(); // redraw once all shops are added
				}
				break;

			case MSG_GET_NEARBY_SHOP_LIST_FAILED:
				String myMsg = (String) msg.obj;
				Toast.makeText(CXTXFloorMap.this, myMsg, Toast.LENGTH_LONG).show();
				break;
				
			case MSG_SHOW_GET_MY_LOCATION:
				if (mMyLocationDialog == null) {
					mMyLocationDialog = new MyProgressDialog(CXTXFloorMap.this);
					mMyLocationDialog.setMessage("正在获取当前位置...");
				}
				mMyLocationDialog.show();
				break;
			case MSG_HIDE_GET_MY_LOCATION:
				if (mMyLocationDialog != null) {
					mMyLocationDialog.hide();
				}
				break;

			case MSG_GET_MY_LOCATION_SUCCESS:
				LocationShop currentShop = (LocationShop)msg.obj;
				if (currentShop != null) {
					// Switches to the scanned shop's floor first, so that the position is placed
					// on the matching map; the map is reloaded only when the floor differs.
					switchFloor(currentShop.floor);
					mTouchView.setMyPosition(Float.valueOf(currentShop.locationX),
							Float.valueOf(currentShop.locationY));
				}
				break;

			case MSG_GET_MY_LOCATION_FAILED:
				String errorMsg = (String) msg.obj;
				Toast.makeText(CXTXFloorMap.this, errorMsg, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}; 

	/**
	 * Looks up the shop for the scanned code on a worker thread and posts the resulting
	 * LocationShop, which may be null, to the handler; the handler ignores a null result without
	 * showing anything.
	 */
	private void getMyLocation(final String qrcode) {
		new Thread() {
			public void run() {
				String errorMsg = null;
				LocationShop currentShop = null;
				try {
					currentShop = CXTXServer.getInstance().getBrcodeShop(qrcode);
					if (mMyLocationDialog != null && mMyLocationDialog.isCancelled()) {
						return;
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
				mHandler.sendEmptyMessage(MSG_HIDE_GET_MY_LOCATION);
				if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_GET_MY_LOCATION_FAILED, errorMsg);
					msg.sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(MSG_GET_MY_LOCATION_SUCCESS, currentShop);
					msg.sendToTarget();
				}
			}
		}.start();
	}
}
