package cn.jpush.android.util;

/** Stand-in for the push SDK's callback of an asynchronous fetch. */
interface ResultCallback {
	void onResult(boolean ok, String result);
}
