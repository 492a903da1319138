/*
 * Shows a Baidu map centred on one of two markets and draws a driving route from the user's first
 * location fix to that market. The "target" extra picks the market. onCreate prepares the shared
 * BMapManager, the map, the route search callback and a location listener. onResume registers the
 * listener. The first non-null fix sets mDrawed and starts drivingSearch, and
 * onGetDrivingRouteResult then replaces the map overlays with the route. Until a fix arrives, or
 * until onPause, message 1111 keeps re-posting itself to show a "getting position" toast.
 */
package com.obvera.cxtx.ui.phone;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.obvera.cxtx.R;
import com.obvera.cxtx.app.CXTXApp;

public class CXTXMap extends MapActivity {
	//旧车城地址：
	private static final double OLD_LONG = 102.80648342821;
	private static final double OLD_LAT = 25.048863094005;
	//新车城地址：
	private static final double NEW_LONG = 102.74539208941;
	private static final double NEW_LAT = 25.08337081858;
	
	private MapView mMapView = null;
	private MKSearch mSearch = null;
	private LocationListener mLocationListener = null;
	/**
	 * Set on the first non-null fix, so only one route search is made per screen instance.
	 */
	private boolean mDrawed = false;
	private Button mBackbtn;
	private Toast curPositionToast;
	/**
	 * 1, also the default, selects the first market; any other value selects the second.
	 */
	private int mTargetMarket;
	private CXTXApp mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cxtx_map);
		
		mTargetMarket = getIntent().getIntExtra("target", 1);

		mApp = (CXTXApp) this.getApplication();

		/**
		 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
		 * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		 */
		if (CXTXApp.mCXTXApp == null) {
			// A new manager is created and initialized only when the static CXTXApp.mCXTXApp is
			// null; otherwise the existing mApp.mBMapMan is used.
			mApp.mBMapMan = new BMapManager(getApplication());
			mApp.mBMapMan.init(mApp.mStrKey, new CXTXApp.MyGeneralListener());
		}
		// The manager is started before initMapActivity and before the map view is configured.
		mApp.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(mApp.mBMapMan);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		// 设置在缩放动画过程中也显示overlay,默认为不绘制
		mMapView.setDrawOverlayWhenZooming(true);
		// 设置地图的缩放级别
		mMapView.getController().setZoom(14);
		
		//目标车城地址：
		GeoPoint targetGeo;
		if(mTargetMarket == 1){
			// GeoPoint takes microdegrees (degrees × 1E6) with latitude first; e.g. OLD_LAT
			// 25.048863094005 × 1E6 truncates to 25048863.
			targetGeo  = new GeoPoint(25048863, 102806483);
		}else{
			targetGeo  = new GeoPoint(25083370, 102745392);
		}
		mMapView.getController().animateTo(targetGeo);
		
		mBackbtn = (Button) findViewById(R.id.back_btn);
		mBackbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CXTXMap.this.finish();
			}
		});

		mSearch = new MKSearch();
		// Only the driving route callback does any work; the other callbacks are empty.
		mSearch.init(mApp.mBMapMan, new MKSearchListener() {

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				// On error code 0 with a result, the first route of the first plan is drawn. Other
				// overlays are cleared first so only that route shows, and the map pans to the
				// route start.
				if (error == 0 && res != null) {
					RouteOverlay routeOverlay = new RouteOverlay(CXTXMap.this, mMapView);
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(routeOverlay);
					mMapView.invalidate();
					mMapView.getController().animateTo(res.getStart().pt);
				} else {
					Log.e("CXTXMap", "Locate cxtx market failed!");
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo arg0, int arg1) {

			}
		});

		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// 只绘制一次
				if (!mDrawed) {
					MKPlanNode stNode = new MKPlanNode();
					MKPlanNode enNode = new MKPlanNode();
					// 设置开始点的位置
					if (location != null) {
						mDrawed = true;
						// The fix is in degrees; e.g. latitude 25.0833708 × 1E6 becomes 25083370
						// after the int cast.
						stNode.pt = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
						
						//设置目标车城位置：
						if(mTargetMarket == 1){
							enNode.pt = new GeoPoint(25048863, 102806483);
						}else{
							enNode.pt = new GeoPoint(25083370, 102745392);
						}
						
						// The start and end nodes are both looked up in the same city, from the
						// kun_ming string.
						mSearch.drivingSearch(getString(R.string.kun_ming), stNode, getString(R.string.kun_ming), enNode);
						// Removes any queued 1111 messages, ending the toast loop, and hides the
						// toast currently showing.
						mHandler.removeMessages(1111);
						if (curPositionToast != null) {
							curPositionToast.cancel();
						}
					}
				}
			}
		};

		// Starts the toast loop; it runs until a fix arrives or onPause removes the message.
		mHandler.sendEmptyMessage(1111);
	}

	@Override
	protected void onResume() {
		// Location updates are received only while the screen is resumed; onPause removes them and
		// stops the manager.
		mApp.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mApp.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mApp.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mApp.mBMapMan.stop();
		if (mHandler != null) {
			// Ends the toast loop so no toast shows after leaving the screen.
			mHandler.removeMessages(1111);
		}
		if (curPositionToast != null) {
			curPositionToast.cancel();
		}
		super.onPause();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1111:
				// One Toast instance is created lazily and reused. Each 1111 message shows it and
				// immediately posts another 1111, so the loop only ends through
				// removeMessages(1111).
				if (curPositionToast == null) {
					curPositionToast = Toast.makeText(getApplicationContext(), "正在获取当前位置...", Toast.LENGTH_SHORT);
				}
				curPositionToast.show();
				mHandler.sendEmptyMessage(1111);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
