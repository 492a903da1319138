package com.baidu.mapapi;

import android.app.Activity;

/** Stand-in for the map SDK's map screen base. */
public abstract class MapActivity extends Activity {
	private BMapManager mMapManager;

	public boolean initMapActivity(BMapManager manager) {
		mMapManager = manager;
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
