package cn.jpush.android.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the push SDK's picture loader: downloads the picture and hands it to the popup's
 * handler with the type (0: icon, 1: image) as the message.
 */
class ImageLoadThread extends Thread {
	private final PopupView mView;
	private final String mUrl;
	private final int mType;

	ImageLoadThread(PopupView view, String url, int type) {
		mView = view;
		mUrl = url;
		mType = type;
	}

	@Override
	public void run() {
		try {
			InputStream in = new URL(mUrl).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				mView.handler.obtainMessage(mType, bitmap).sendToTarget();
			}
		} catch (IOException e) {
		}
	}
}
