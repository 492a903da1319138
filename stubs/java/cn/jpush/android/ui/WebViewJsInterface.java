package cn.jpush.android.ui;

import android.content.Context;

import cn.jpush.android.message.PushMessage;

/** Stand-in for the push SDK's script interface of a popup: it exposes no methods to the page. */
public class WebViewJsInterface {
	private final Context mContext;
	private final PushMessage mMessage;

	public WebViewJsInterface(Context context, PushMessage message) {
		mContext = context;
		mMessage = message;
	}
}
