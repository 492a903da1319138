package com.baidu.mapapi;

import android.location.Location;

/** Stand-in for the map SDK's location listener. */
public interface LocationListener {
	void onLocationChanged(Location location);
}
