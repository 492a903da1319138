package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the map SDK's location device: hands on, on the main thread, the fixes of
 * Android's LocationManager from every enabled provider, starting with the newest fix it
 * already knows, while its {@link BMapManager} is started.
 */
public class MKLocationManager {
	private final LocationManager mSystem;
	private final BMapManager mManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context, BMapManager manager) {
		mSystem = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mManager = manager;
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listener == null || mListeners.containsKey(listener)) {
			return;
		}
		final android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (mManager.isStarted() && mListeners.get(listener) == this) {
					listener.onLocationChanged(location);
				}
			}
		};
		mListeners.put(listener, forward);
		Location newest = null;
		for (String provider : mSystem.getProviders(true)) {
			mSystem.requestLocationUpdates(provider, 1000L, 0f, forward, Looper.getMainLooper());
			Location last = mSystem.getLastKnownLocation(provider);
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
		}
		if (newest != null) {
			final Location fix = newest;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					forward.onLocationChanged(fix);
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mSystem.removeUpdates(forward);
		}
	}
}
