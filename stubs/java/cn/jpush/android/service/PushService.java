package cn.jpush.android.service;

/**
 * Stand-in for the push SDK's service, which is not rebuilt: only the two logging switches its
 * present files read. Logging is off.
 */
public class PushService {
	public static boolean debugMode = false;
	public static int logLevel = 0;
}
