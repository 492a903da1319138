package com.obvera.cxtx.app;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * The application: it holds the map engine that the map screens share.
 */
public class CXTXApp extends Application {
	/**
	 * Set in onCreate before the map engine is built, so it is null until the application has been
	 * created.
	 */
	public static CXTXApp mCXTXApp = null;

	/** 地图引擎，由各地图页面共用 */
	public BMapManager mBMapMan = null;
	/** 地图key (none is known here) */
	public String mStrKey;

	@Override
	public void onCreate() {
		super.onCreate();
		mCXTXApp = this;
		mBMapMan = new BMapManager(this);
		mBMapMan.init(mStrKey, new MyGeneralListener());
	}

	/** 地图引擎的状态监听 */
	public static class MyGeneralListener implements MKGeneralListener {
	}
}
