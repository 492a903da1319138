package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's map view: no map tiles, a plain background with the overlays drawn
 * over it. A point is placed by its offset from the centre, 256 * 2^zoom pixels to 360 degrees.
 */
public class MapView extends View {
	int mZoom = 12;
	GeoPoint mCenter;
	private boolean mBuiltInZoomControls;
	private boolean mDrawOverlayWhenZooming;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the flag only; the SDK's view shows its zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void setDrawOverlayWhenZooming(boolean on) {
		mDrawOverlayWhenZooming = on;
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** Where the point lies on this view. */
	Point toPixels(GeoPoint point) {
		double scale = 256.0 * (1 << mZoom) / 360e6;
		int lat = mCenter != null ? mCenter.getLatitudeE6() : 0;
		int lon = mCenter != null ? mCenter.getLongitudeE6() : 0;
		return new Point((int) (getWidth() / 2 + (point.getLongitudeE6() - lon) * scale),
				(int) (getHeight() / 2 - (point.getLatitudeE6() - lat) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xDF));
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this);
		}
	}
}
