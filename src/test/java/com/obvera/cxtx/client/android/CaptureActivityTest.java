/*
 * Checks that CaptureActivity finishes with RESULT_OK and the decoded text when the picture it
 * reads holds a QR code, and with RESULT_CANCELED when it holds none. The scan helper draws a
 * ZXing bit matrix into a PNG in a temporary folder. It names that file in the
 * CaptureActivity.PICTURE_PROPERTY system property, and only then builds the activity.
 */
package com.obvera.cxtx.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void clear() {
		// The property is process-wide, so it is cleared after each test; otherwise a later
		// activity would read this test's picture.
		System.clearProperty(CaptureActivity.PICTURE_PROPERTY);
	}

	@Test
	public void returnsTextOfCodeAndCancelsWithoutOne() throws Exception {
		CaptureActivity scan = scan(new QRCodeWriter().encode("CXTX-SHOP-1001", BarcodeFormat.QR_CODE, 200, 200));
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("CXTX-SHOP-1001", shadowOf(scan).getResultIntent().getStringExtra("text"));

		// An all-false matrix draws as a blank white picture, so there is no code to find.
		scan = scan(new BitMatrix(200, 200));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
	}

	private CaptureActivity scan(BitMatrix code) throws Exception {
		Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Each set module becomes one black pixel and every other pixel white, so a
				// 200x200 matrix gives a 200x200 bitmap.
				picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		File file = mTmp.newFile();
		Files.write(file.toPath(), png.toByteArray());
		System.setProperty(CaptureActivity.PICTURE_PROPERTY, file.getPath());
		// The assertions run as soon as setup() returns, so the result must already be set by
		// then.
		return Robolectric.buildActivity(CaptureActivity.class).setup().get();
	}
}
