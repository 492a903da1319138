package cn.jpush.android.message;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the push SDK's popup handler: puts a picture loaded by {@link ImageLoadThread}
 * into the popup (what 0: icon, 1: image).
 */
class PopupHandler extends Handler {
	private final PopupView mView;

	PopupHandler(PopupView view) {
		mView = view;
	}

	@Override
	public void handleMessage(Message msg) {
		Bitmap bitmap = (Bitmap) msg.obj;
		if (msg.what == 0 && mView.iconView != null) {
			mView.iconView.setImageBitmap(bitmap);
		} else if (msg.what == 1 && mView.imageView != null) {
			mView.imageView.setImageBitmap(bitmap);
		}
	}
}
