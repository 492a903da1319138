package com.baidu.mapapi;

import android.graphics.Canvas;

/** Stand-in for the map SDK's overlay: something drawn over the map. */
public abstract class Overlay {
	protected abstract void draw(Canvas canvas, MapView mapView);
}
