/*
 * Lays a 400x400 ImageViewTouch out in a real activity, draws one shop on a 200x200 bitmap and
 * zooms in. It then checks that taps find the shop by its drawn screen point and that a long press
 * maps the screen back to bitmap coordinates.
 */
package com.obvera.cxtx.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {

	@Test
	public void tapFindsDrawnShopAndLongPressMapsBackAfterZoom() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(a);
		ImageViewTouch map = new ImageViewTouch(a);
		root.addView(map, new FrameLayout.LayoutParams(400, 400));
		a.setContentView(root);
		// Idling the main looper runs layout, so the view has its 400x400 size before the bitmap
		// is fitted, which the 2p scale below assumes.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> clicked = new ArrayList<String>();
		map.setOnShopClickedListener(new ImageViewTouch.OnShopClicked() {
			public void OnShopClicked(String shopName, String shopId) {
				clicked.add(shopName + "/" + shopId);
			}
		});
		// a 200x200 map fitted into 400x400: image point p is shown at 2p
		map.setImageBitmapResetBase(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), true);
		map.setShopBg(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		map.drawShop("星巴克", "7", "A1", 125, 75);
		map.zoomTo(2F); // around the centre (200,200): p is shown at 4p - 200

		// Under 4p - 200 this tap is image point (75,125), far from the shop at (125,75), so no
		// callback fires.
		map.onClicked(100, 300);
		assertEquals(0, clicked.size());
		map.onClicked(300, 95); // just above the shop's point (300,100)
		assertEquals("[星巴克/7]", clicked.toString());

		// The inverse of 4p - 200 is (s + 200) / 4: (300+200)/4 = 125 and (100+200)/4 = 75, the
		// shop's bitmap point.
		PointF p = map.onLongClicked(300, 100);
		assertEquals(125F, p.x, 0.01F);
		assertEquals(75F, p.y, 0.01F);
	}
}
