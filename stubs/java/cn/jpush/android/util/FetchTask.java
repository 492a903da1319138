package cn.jpush.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the push SDK's fetch task: reads the text at the url and hands it to the callback
 * (ok when the server answered 200).
 */
class FetchTask implements Runnable {
	private final String mUrl;
	private final String mName;
	private final ResultCallback mCallback;

	FetchTask(String url, String name, ResultCallback callback) {
		mUrl = url;
		mName = name;
		mCallback = callback;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					mCallback.onResult(false, "");
					return;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				mCallback.onResult(true, out.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			mCallback.onResult(false, "");
		}
	}
}
