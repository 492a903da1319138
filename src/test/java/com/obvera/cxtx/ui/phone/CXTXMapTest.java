/*
 * Runs the CXTXMap screen under Robolectric with a simulated GPS fix and checks that it draws
 * exactly one RouteOverlay. The route runs from the fix to the destination picked by the "target"
 * extra. route() builds the screen and then runs main-looper tasks one at a time until an overlay
 * appears. The second test first pushes a null location into the screen's private listener and
 * expects the locating toast; it then supplies a fix and expects the route.
 */
package com.obvera.cxtx.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.obvera.cxtx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CXTXMapTest {

	@Test
	public void locationFixGivesRouteToChosenMarket() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// 25.02 and 102.70 in microdegrees are 25020000 and 102700000, the start point every route
		// must have.
		here.setLatitude(25.02);
		here.setLongitude(102.70);
		here.setTime(System.currentTimeMillis());
		// The fix is simulated before any screen is built. route() then expects it as the route
		// start.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		// Targets 1 and 2 each have their own end point, given in microdegrees.
		route(1, 25048863, 102806483);
		route(2, 25083370, 102745392);
	}

	@Test
	public void aFirstCallbackWithoutAFixStillGivesTheRouteOnTheNextFix() {
		CXTXMap map = Robolectric.buildActivity(CXTXMap.class, new Intent().putExtra("target", 2)).create().start().resume().get();
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// the map SDK's location device reports "no location" before its first fix
		((com.baidu.mapapi.LocationListener) ReflectionHelpers.getField(map, "mLocationListener")).onLocationChanged(null);
		// One task is run so the posted toast exists before it is read.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("正在获取当前位置...", ShadowToast.getTextOfLatestToast());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.02);
		here.setLongitude(102.70);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The loop is capped at 100 tasks, so a missing route fails the assert below instead of
		// hanging the test.
		for (int i = 0; i < 100 && view.getOverlays().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, view.getOverlays().size());
		// The route starts at the later fix, so the earlier null callback did not block routing.
		assertEquals(25020000, ((RouteOverlay) view.getOverlays().get(0)).getRoute().getStart().getLatitudeE6());
	}

	private void route(int target, int latE6, int lonE6) {
		CXTXMap map = Robolectric.buildActivity(CXTXMap.class, new Intent().putExtra("target", target)).create().start().resume().get();
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		// The screen's "locating" message reposts itself until a fix arrives: run tasks one by one.
		for (int i = 0; i < 100 && view.getOverlays().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, view.getOverlays().size());
		RouteOverlay route = (RouteOverlay) view.getOverlays().get(0);
		GeoPoint start = route.getRoute().getStart();
		GeoPoint end = route.getRoute().getEnd();
		assertEquals(25020000, start.getLatitudeE6());
		assertEquals(102700000, start.getLongitudeE6());
		assertEquals(latE6, end.getLatitudeE6());
		assertEquals(lonE6, end.getLongitudeE6());
	}
}
