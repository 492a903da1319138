package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the map SDK's engine (renderer, location device and route service are not
 * rebuilt). It needs no key; while it is started its location manager hands on the fixes of
 * Android's LocationManager.
 */
public class BMapManager {
	private final Context mContext;
	private String mKey;
	private MKGeneralListener mListener;
	private boolean mStarted = false;
	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		mKey = key;
		mListener = listener;
		return true;
	}

	public boolean start() {
		mStarted = true;
		return true;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}

	boolean isStarted() {
		return mStarted;
	}

	public MKLocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = new MKLocationManager(mContext, this);
		}
		return mLocationManager;
	}
}
