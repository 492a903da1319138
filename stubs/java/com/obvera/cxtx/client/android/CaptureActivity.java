package com.obvera.cxtx.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the barcode scanner's camera screen (the camera is a device). Its one frame is
 * the picture file named by the system property {@value #PICTURE_PROPERTY} (a path, e.g.
 * -Dcxtx.camera.picture=/tmp/code.png, or System.setProperty in a test). The picture is decoded
 * with zxing core: a code gives RESULT_OK with the String extra "text"; no property, no picture
 * or no code gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
	public static final String PICTURE_PROPERTY = "cxtx.camera.picture";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty(PICTURE_PROPERTY));
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("text", text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decode(String path) {
		if (path == null) {
			return null;
		}
		Bitmap picture;
		try {
			InputStream in = new FileInputStream(path);
			try {
				picture = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (picture == null) {
			return null;
		}
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
