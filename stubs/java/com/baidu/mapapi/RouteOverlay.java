/*
 * Draws a straight start-to-end line; the SDK's overlay follows the route's points instead.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/** Stand-in for the map SDK's route overlay: the route as a blue line, its start green, its end red. */
public class RouteOverlay extends Overlay {
	private final Activity mActivity;
	private final MapView mMapView;
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
		mActivity = activity;
		mMapView = mapView;
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	public MKRoute getRoute() {
		return mRoute;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		if (mRoute == null) {
			return;
		}
		Point start = mapView.toPixels(mRoute.getStart());
		Point end = mapView.toPixels(mRoute.getEnd());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(6f);
		paint.setColor(Color.rgb(0x1E, 0x6F, 0xB8));
		canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		canvas.drawCircle(start.x, start.y, 10f, paint);
		paint.setColor(Color.rgb(0xC0, 0x39, 0x2B));
		canvas.drawCircle(end.x, end.y, 10f, paint);
	}
}
