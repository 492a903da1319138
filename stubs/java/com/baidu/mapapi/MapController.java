package com.baidu.mapapi;

/** Stand-in for the map SDK's view controller: sets the zoom and the centre of its {@link MapView}. */
public class MapController {
	private final MapView mView;

	MapController(MapView view) {
		mView = view;
	}

	public boolean setZoom(int zoom) {
		mView.mZoom = zoom;
		mView.invalidate();
		return true;
	}

	/** Moves the centre to the point at once (no animation). */
	public void animateTo(GeoPoint point) {
		mView.mCenter = point;
		mView.invalidate();
	}
}
