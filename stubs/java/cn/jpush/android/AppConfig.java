package cn.jpush.android;

/**
 * Stand-in for the push SDK's app configuration (only the fields its present files read).
 * No push key is known, so both stay unset.
 */
public class AppConfig {
	public static String appKey;
	public static String uniqueAppId;
}
