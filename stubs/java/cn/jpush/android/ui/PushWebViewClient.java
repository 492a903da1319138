package cn.jpush.android.ui;

import android.webkit.WebViewClient;

import cn.jpush.android.message.PushMessage;

/** Stand-in for the push SDK's web view client of a popup: a plain WebViewClient for the message. */
public class PushWebViewClient extends WebViewClient {
	private final PushMessage mMessage;

	public PushWebViewClient(PushMessage message) {
		mMessage = message;
	}
}
