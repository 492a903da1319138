/*
 * Static Android helpers for a push client: device and network facts, manifest and permission
 * checks, intent building, app launching and a stable device identifier. getDeviceId2 is the
 * deepest path: it falls from the telephony id to a secure-settings value, then to a hash of the
 * Wi-Fi MAC built by md5Hex, and last to getInstallationId, which reads or creates an id kept in
 * shared preferences, CommandParser storage or a file on external storage. Most keys, actions and
 * names come from the strings table, filled at class load by passing each source through
 * prepareChars and then decryptChars. Most lookups swallow their exceptions and return false, null
 * or an empty value instead of throwing.
 */
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.service.ConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemUtils {
	/**
	 * Lookup table indexed by position throughout the class, so entries must not be reordered or
	 * removed without updating every strings[n] reference. It is built during class
	 * initialisation, before uuidFilePath and invalidDeviceIds, which also rely on decryptChars.
	 */
	private static final String[] strings = new String[]{
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")),
			decryptChars(prepareChars("")), decryptChars(prepareChars("")), };

	/**
	 * Resolved once at class load from the external storage root plus a fixed suffix;
	 * getInstallationId reads and writes the id file at this path.
	 */
	private static final String uuidFilePath = Environment
			.getExternalStorageDirectory().getPath()
			+ decryptChars(prepareChars(""));

	/**
	 * Telephony ids that getDeviceId2 rejects even when they are long enough, forcing the fallback
	 * chain.
	 */
	private static List invalidDeviceIds = new ArrayList();

	static {
		invalidDeviceIds.add(decryptChars(prepareChars("")));
		invalidDeviceIds.add(decryptChars(prepareChars("")));
		invalidDeviceIds.add(decryptChars(prepareChars("")));
		invalidDeviceIds.add(decryptChars(prepareChars("")));
	}

	/**
	 * convert dp to px
	 */
	public static int dpToPx(Context context, float dp) {
		// Truncates rather than rounds: 3dp at density 1.5 gives 4.5, which becomes 4.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density);
	}

	/**
	 * build push intent
	 */
	public static Intent buildPushIntent(Context context,
			PushMessage notificationMessage, boolean isActivity) {
		Intent intent = new Intent();
		// The receiver reads back the flag under strings[18] and the message under strings[17];
		// PushMessage must be Parcelable or Serializable for putExtra to accept it.
		intent.putExtra(strings[18], isActivity);
		intent.putExtra(strings[17], notificationMessage);
		intent.setAction(strings[19]);
		// Adding the app's own package name as a category limits matching to components whose
		// filter declares that category.
		intent.addCategory(context.getPackageName());
		// Required when startActivity is called from a non-Activity context such as a service or
		// receiver.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * build system info
	 */
	public static String buildSystemInfo(Context context, String extra) {
		// Release and SDK level are joined with no separator, so release 4.4 with SDK 19 gives
		// 4.419.
		String system_version = Build.VERSION.RELEASE + ""
				+ Integer.toString(Build.VERSION.SDK_INT);
		String mobile_type = Build.MODEL;
		String mobile_id = ConfigHelper.getValue(context, strings[32], strings[30]);

		String mobile_cpu = Build.DEVICE;
		String unique_app_id = AppConfig.uniqueAppId;

		if (StringUtils.isEmpty(unique_app_id)) {
			// A single space keeps the field present, so the separator count in the joined string
			// stays fixed.
			unique_app_id = " ";
		}

		// Fields go in a fixed order, each followed by strings[35], so a reader can split on that
		// separator; the flag from sourceDir is appended last without a trailing separator.
		String buildInfo = system_version + strings[35] + mobile_type
				+ strings[35] + mobile_id + strings[35] + mobile_cpu
				+ strings[35] + unique_app_id + strings[35] + extra
				+ strings[35];

		boolean hasXinxuan = false;
		ApplicationInfo appInfo = context.getApplicationInfo();
		String sourceDir = appInfo.sourceDir;
		if (!StringUtils.isEmpty(sourceDir)) {
			new StringBuilder(strings[31]).append(sourceDir).toString();

			// The first prefix match wins; when neither prefix matches, or sourceDir is empty, the
			// flag stays 0.
			if (sourceDir.startsWith(strings[34])) {

				hasXinxuan = true;

			} else if (sourceDir.startsWith(strings[33])) {
				hasXinxuan = false;

			}
		}

		buildInfo += hasXinxuan ? 1 : 0;
		return buildInfo;
	}

	/**
	 * hash a string and return it as hex
	 */
	private static String md5Hex(String str) {
		String result = "";
		try {
			// The algorithm name comes from strings[6]; if it is not available, the catch leaves
			// result empty.
			MessageDigest md = MessageDigest.getInstance(strings[6]);
			char[] chars = str.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				// Each char is narrowed to its low 8 bits, so only single-byte characters hash as
				// their text would in Latin-1.
				bytes[i] = (byte) chars[i];
			}
			byte[] digest = md.digest(bytes);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF turns a signed byte such as -1 into 255 before hex conversion.
				int j = digest[i] & 0xFF;
				if (j < 16) {
					sb.append("");
				}
				sb.append(Integer.toHexString(j));
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * check if external storage exists
	 * 
	 * @return true-为存在 false-为不存在
	 */
	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(
				strings[29])) {
			return true;
		}
		return false;
	}

	/**
	 * check network state
	 * 
	 * @return true if network is connected
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(strings[1]);
		// getActiveNetworkInfo returns null when no network is active, which this treats as
		// disconnected.
		NetworkInfo info = cManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * launch application
	 * 
	 * @return true if launched
	 */
	public static boolean launchApp(Context context, String pkgName,
			String className) {
		if (context == null)
			throw new IllegalArgumentException(strings[9]);
		if (TextUtils.isEmpty(pkgName)) {
			new StringBuilder(strings[7]).append(pkgName).toString();
			return false;
		}

		boolean isLaunched = false;

		// Prefers the package's own launcher intent; the explicit class name is used only when the
		// package has none or is not installed.
		Intent intent = getLaunchIntent(context, pkgName);
		try {
			if (intent == null) {
				if (TextUtils.isEmpty(className)) {
					return false;
				}
				intent = new Intent();
				intent.setClassName(pkgName, className);
				// Adds category strings[8] to the explicit intent built from pkgName and
				// className.
				intent.addCategory(strings[8]);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Any failure to start, such as a missing activity, is caught and reported as false
			// rather than thrown.
			context.startActivity(intent);
			isLaunched = true;

		} catch (Exception e) {
		}

		return isLaunched;
	}

	/**
	 * check if there is available BroadcastReceiver for action
	 */
	public static boolean hasBroadcastReceiverAction(Context context,
			String action, boolean differentCert) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent queryIntent = new Intent(action);
		// Only receivers that also declare this app's package name as a category match, so this is
		// narrower than hasBroadcastReceiver.
		queryIntent.addCategory(context.getPackageName());
		final List resolves = packageManager.queryBroadcastReceivers(
				queryIntent, 0);
		return !resolves.isEmpty();
	}

	/**
	 * get network type name
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(strings[1]);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info == null) {
			// strings[0] stands in for both no active network and a null type name.
			return strings[0];
		}
		String networkType = info.getTypeName();
		String subtypeName = info.getSubtypeName();
		if (null == networkType) {
			networkType = strings[0];
		} else {
			if (null != subtypeName) {
				// Type and subtype are joined with no separator; a null subtype leaves just the
				// type name.
				networkType += "" + subtypeName;
			}
		}
		return networkType;
	}

	/**
	 * build mobile info as json
	 */
	public static String buildDeviceJson(Context context, String extra) {
		String system_version = Build.VERSION.RELEASE + ""
				+ Integer.toString(Build.VERSION.SDK_INT);
		String mobile_type = Build.MODEL;
		String mobile_id = ConfigHelper.getValue(context, strings[32], strings[30]);
		String mobile_cpu = Build.DEVICE;
		String unique_app_id = AppConfig.uniqueAppId;
		if (StringUtils.isEmpty(unique_app_id)) {
			unique_app_id = " ";
		}

		String networkName = getNetworkType(context);

		JSONObject deviceJson = new JSONObject();
		try {
			// Key strings[30] is shared with the mobile_id lookup above, so the JSON field name
			// matches the config key it was read from.
			deviceJson.put(strings[41], system_version);
			deviceJson.put(strings[40], mobile_type);
			deviceJson.put(strings[30], mobile_id);
			deviceJson.put(strings[38], mobile_cpu);
			deviceJson.put(strings[36], unique_app_id);
			deviceJson.put(strings[37], networkName);
			deviceJson.put(strings[39], extra);
		} catch (JSONException e) {
		}

		return deviceJson.toString();
	}

	/**
	 * has service for action
	 */
	public static boolean hasServiceForAction(Context context, String action,
			boolean differentCert) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent queryIntent = new Intent(action);
		// Unlike the receiver check, no category is added, so services in any installed package
		// count.
		final List resolves = packageManager.queryIntentServices(queryIntent,
				0);
		return !resolves.isEmpty();
	}

	/**
	 * get network type name
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(strings[1]);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		String networkType = info.getTypeName();
		// Returns "" when no network is active, and the upper-cased type name otherwise.
		return networkType.toUpperCase();
	}

	/**
	 * check if there is permission
	 * 
	 * @return true if permission is granted
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (context == null || TextUtils.isEmpty(permission))
			throw new IllegalArgumentException(strings[15]);
		PackageManager pm = context.getPackageManager();
		int value = pm.checkPermission(permission, context.getPackageName());
		return value == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * start main activity
	 */
	public static void startMainActivity(Context context) {
		Intent intent = new Intent(strings[14]);
		String pkgName = context.getPackageName();
		intent.setPackage(pkgName);
		intent.addCategory(strings[8]);
		PackageManager pm = context.getPackageManager();
		// Resolves the entry activity for action strings[14] and category strings[8] within this
		// package only, then launches it by explicit class name.
		ResolveInfo ri = pm.resolveActivity(intent, 0);
		new StringBuilder(strings[28]).append(ri.activityInfo.name).toString();
		intent.setClassName(pkgName, ri.activityInfo.name);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * check if permission is defined in manifest
	 */
	public static boolean isPermissionDefined(Context context, String permission) {
		if (context == null || TextUtils.isEmpty(permission))
			throw new IllegalArgumentException(strings[15]);

		boolean defined = false;
		PackageManager pm = context.getPackageManager();
		try {
			// getPermissionInfo throws NameNotFoundException when no installed package or the
			// platform defines the permission, which is reported as false.
			pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
			defined = true;
		} catch (NameNotFoundException e) {
		}
		return defined;
	}

	/**
	 * get device id 2
	 */
	public static String getDeviceId2(Context context) {
		String value = null;
		try {
			// Reading the telephony id needs permission strings[13]; without it value stays null
			// and the fallback below runs.
			if (hasPermission(context, strings[13])) {
				value = ((TelephonyManager) context
						.getSystemService(strings[12])).getDeviceId();
			}

			boolean shouldReadHardwareId = false;
			// A telephony id is kept only if it has at least 10 characters and is not listed in
			// invalidDeviceIds; for example a 15-digit value not in that list is returned as is.
			if (!StringUtils.isEmpty(value) && value.length() >= 10) {
				shouldReadHardwareId = true;

				for (int i = 0; i < invalidDeviceIds.size(); i++) {
					if (value.equals(invalidDeviceIds.get(i))) {
						shouldReadHardwareId = false;
						break;
					}
				}
			}

			if (!shouldReadHardwareId) {
				value = Settings.Secure.getString(
						context.getContentResolver(),
						strings[10]);

				// Falls through to the MAC hash when the secure setting is empty or equals
				// strings[11] ignoring case.
				if (StringUtils.isEmpty(value)
						|| strings[11].equals(value.toLowerCase())) {
					value = getWifiMacHash(context);
					if (StringUtils.isEmpty(value)) {
						// Last fallback; if it also yields null the method returns "" rather than
						// null.
						value = getInstallationId(context);
						if (value == null) {
							value = "";
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception in the chain, such as a failing system service, goes straight to the
			// installation id and skips the remaining steps.
			value = getInstallationId(context);
		}
		return value;
	}

	/**
	 * check if receiver is declared in manifest
	 */
	public static boolean isReceiverDeclared(Context context, String name) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context.getPackageName(),
				name);
		boolean declared = false;
		try {
			// getReceiverInfo throws NameNotFoundException when this package declares no receiver
			// with that class name.
			pm.getReceiverInfo(compName, PackageManager.GET_META_DATA);
			declared = true;
		} catch (NameNotFoundException e) {
		}
		return declared;
	}

	/**
	 * check if main activity is instrumented
	 * 
	 * @return true if it is instrumented
	 */
	public static boolean isInstrumentedMainActivity(Context context) {
		boolean instrumented = false;
		try {
			Intent intent = new Intent(strings[14]);
			String pkgName = context.getPackageName();
			intent.setPackage(pkgName);
			intent.addCategory(strings[8]);
			// If no activity resolves, the null dereference is caught below and the result stays
			// false.
			ActivityInfo ai = context.getPackageManager().resolveActivity(
					intent, 0).activityInfo;

			if (ai != null) {
				Class<?> clazz = Class.forName(ai.name);
				// True when the entry activity is InstrumentedActivity or InstrumentedListActivity
				// or extends either.
				if (clazz != null
						&& (InstrumentedActivity.class.isAssignableFrom(clazz) || InstrumentedListActivity.class
								.isAssignableFrom(clazz))) {
					instrumented = true;
				}
			}
		} catch (Exception e) {
		}
		return instrumented;
	}

	/**
	 * check if service is declared in manifest
	 */
	public static boolean isServiceDeclared(Context context, String name) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context.getPackageName(),
				name);
		boolean declared = false;
		try {
			// getServiceInfo throws NameNotFoundException when this package declares no service
			// with that class name.
			pm.getServiceInfo(compName, PackageManager.GET_META_DATA);
			declared = true;
		} catch (NameNotFoundException e) {
		}
		return declared;
	}

	/**
	 * check if switch is on
	 */
	public static boolean isSwitchOn(Context context) {
		// Only a stored value of exactly 1 counts as on; a missing value defaults to 0.
		return CommandParser.getInt(context, strings[16], 0) == 1;
	}

	/**
	 * check if activity is declared in manifest
	 */
	public static boolean isActivityDeclared(Context context, String name) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context.getPackageName(),
				name);
		boolean declared = false;
		try {
			// getActivityInfo throws NameNotFoundException when this package declares no activity
			// with that class name.
			pm.getActivityInfo(compName, PackageManager.GET_META_DATA);
			declared = true;
		} catch (NameNotFoundException e) {
		}
		return declared;
	}

	/**
	 * check if current time is within the configured active time window
	 * 
	 * @return true if current time is active
	 */
	public static boolean isInActiveTimeWindow(Context context) {
		boolean active = false;
		// With no setting under strings[23] the method always returns false; with one set but an
		// empty window under strings[22] it returns true.
		boolean timeSeting = !CommandParser.getString(context, strings[23],
				"").equals("");
		if (timeSeting) {
			String timeWindows = CommandParser.getString(context, strings[22], "");
			if (TextUtils.isEmpty(timeWindows)) {
				active = true;
			} else {
				new StringBuilder(strings[20]).append(timeWindows).toString();
				String[] tmps = timeWindows.split("");
				String dayStr = tmps[0];
				String timeStr = tmps[1];
				// Each day character must be a single digit; a non-digit makes Integer.valueOf
				// throw NumberFormatException, which is not caught here.
				char[] days = dayStr.toCharArray();
				String[] timePart = timeStr.split(strings[21]);
				Calendar calendar = Calendar.getInstance();
				int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
				int curHour = calendar.get(Calendar.HOUR_OF_DAY);
				for (char _day : days) {
					int day = Integer.valueOf(String.valueOf(_day));
					// Calendar counts Sunday as 1, so digit 0 matches Sunday and digit 1 matches
					// Monday (DAY_OF_WEEK 2).
					if (currentDay == (day + 1)) {
						int startTime = Integer.valueOf(timePart[0]);
						int stopTime = Integer.valueOf(timePart[1]);
						// Both bounds are inclusive whole hours: with bounds 8 and 22 the window
						// is active from 08:00 until 22:59.
						if (curHour >= startTime && curHour <= stopTime) {
							active = true;
							break;
						}
					}
				}
			}
		}
		return active;
	}

	/**
	 * check if there is available BroadcastReceiver for action
	 */
	public static boolean hasBroadcastReceiver(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent queryIntent = new Intent(action);
		// Matches receivers in any installed package, with no category filter.
		final List resolves = packageManager.queryBroadcastReceivers(
				queryIntent, 0);
		return !resolves.isEmpty();
	}

	/**
	 * get wlan device mac hash
	 */
	private static String getWifiMacHash(Context context) {
		String value = null;
		try {
			WifiManager mWifiManager = (WifiManager) context
					.getSystemService(strings[4]);
			WifiInfo info = mWifiManager.getConnectionInfo();
			String wifiMac = info.getMacAddress();
			// No MAC address means no hash, letting getDeviceId2 move on to the installation id.
			if (wifiMac == null || wifiMac.equals("")) {
				return null;
			}

			new StringBuilder(strings[5]).append(wifiMac).toString();
			// Appends the device model to the MAC before hashing.
			String mac = wifiMac + Build.MODEL;
			value = md5Hex(mac);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * check if there is any available activity for action
	 */
	public static boolean hasActivityForAction(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent queryIntent = new Intent(action);
		// Like hasBroadcastReceiverAction, only activities that declare this app's package name as
		// a category match.
		queryIntent.addCategory(context.getPackageName());
		final List resolves = packageManager.queryIntentActivities(queryIntent,
				0);
		return !resolves.isEmpty();
	}

	/**
	 * get or create a persistent installation id
	 */
	private static String getInstallationId(Context context) {
		String id = null;

		final SharedPreferences savedPrefs = context.getSharedPreferences(
				strings[26], Context.MODE_PRIVATE);
		// A previously stored non-empty id in shared preferences always wins over every other
		// source.
		id = savedPrefs.getString(strings[27], null);

		if (!StringUtils.isEmpty(id)) {
			return id;
		}

		// Without mounted external storage, a random UUID is created and committed to shared
		// preferences, so later calls return it from the first check.
		if (!isExternalStorageMounted()) {

			final SharedPreferences prefs = context.getSharedPreferences(
					strings[26], Context.MODE_PRIVATE);
			id = prefs.getString(strings[27], null);

			if (id == null) {
				id = UUID.randomUUID().toString();
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString(strings[27], id);
				editor.commit();
			}

			return id;
		}

		// With external storage mounted, the id is looked up in CommandParser storage, then in the
		// file, and only then created; this path never writes shared preferences.
		id = CommandParser.getString(context, strings[25], null);

		if (id != null) {
			return id;
		}

		File uuidFile = new File(uuidFilePath);
		if (uuidFile.exists()) {
			try {
				List uuidLines = FileUtils.readLines(new FileInputStream(uuidFile));
				if (uuidLines.size() > 0) {
					// Only the first line of the file is used, and it is cached in CommandParser
					// storage so the file is not read again.
					id = (String) uuidLines.get(0);
					CommandParser.putString(context, strings[25], id);
					new StringBuilder(strings[24]).append(id).toString();
					return id;
				}
			} catch (FileNotFoundException e) {

			}
		}

		String uuidSeed = "" + System.currentTimeMillis();
		// A name-based UUID derived from the current time in milliseconds, passed through
		// StringUtils.encode before storage.
		id = StringUtils.encode(UUID.nameUUIDFromBytes(uuidSeed.getBytes())
				.toString());

		// Stored before the file is written, so the id persists in CommandParser storage even if
		// the file cannot be created.
		CommandParser.putString(context, strings[25], id);

		try {
			uuidFile.createNewFile();
		} catch (IOException e) {
			return id;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(uuidFile);
			// The id is written without a line terminator, so reading it back yields it as the
			// first line.
			fos.write(id.getBytes());
			fos.flush();
		} catch (IOException e) {

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

		}

		return id;

	}

	/**
	 * open file
	 */
	public static void openFile(Context context, String filePath) {
		File file = new File(filePath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(strings[3]);
		// A file scheme Uri pointing at filePath, opened with action strings[3] and MIME type
		// strings[2].
		Uri oUri = Uri.fromFile(file);
		intent.setDataAndType(oUri, strings[2]);
		context.startActivity(intent);
	}

	/**
	 * check if package is installed
	 * 
	 * @return true if package is installed
	 */
	public static boolean isPackageInstalled(Context context, String pkgName) {
		boolean installed = false;
		try {
			PackageManager pm = context.getPackageManager();
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			pm.getApplicationInfo(pkgName, 0);
			installed = true;
		} catch (NameNotFoundException e) {
		}

		return installed;
	}

	/**
	 * get launch intent for package name
	 */
	private static Intent getLaunchIntent(Context context, String pkgName) {
		Intent launchIntent = null;
		try {
			PackageManager pm = context.getPackageManager();
			// Throws NameNotFoundException for an uninstalled package, giving null; an installed
			// package with no launcher activity also yields null from getLaunchIntentForPackage.
			PackageInfo pi = pm.getPackageInfo(pkgName,
					PackageManager.GET_GIDS);
			if (pi != null) {
				launchIntent = pm.getLaunchIntentForPackage(pkgName);
			}
		} catch (NameNotFoundException e) {

		}
		return launchIntent;
	}

	/**
	 * decode chars by xor with a five-value rolling key
	 */
	private static String decryptChars(char[] chars) {
		// XORs each char in place with a key chosen by its index modulo 5, then returns the
		// interned string. For example, index 7 gives 7 % 5 = 2, so that char is XORed with 27.
		int length = chars.length;
		int index = 0;
		if (length <= 1 || length > index) {
			do {
				char[] original = chars;
				int position = index;

				while (true) {
					char current = chars[index];
					char key;
					switch (position % 5) {
					case 0:
						key = 50;
						break;
					case 1:
						key = 53;
						break;
					case 2:
						key = 27;
						break;
					case 3:
						key = 115;
						break;
					default:
						key = 118;
					}

					chars[index] = (char) (current ^ key);
					++position;
					++index;
					// Any non-zero length exits the inner loop after one char, so the outer loop
					// advances exactly one index per pass until index reaches length.
					if (length != 0) {
						chars = original;
						index = position;
						position = length;
						break;
					}

					chars = original;
				}
			} while (length > index);
		}

		// Interning makes equal results share one instance across the table.
		return (new String(chars)).intern();
	}

	/**
	 * convert to chars, pre-xoring a single char
	 */
	private static char[] prepareChars(String source) {
		// toCharArray returns a new array, so decryptChars can change it in place without
		// affecting the source string.
		char[] chars = source.toCharArray();
		if (chars.length < 2) {
			while (true) {
				// A one-char source has its char XORed with 118 here before decryptChars applies
				// its own key; longer sources are returned unchanged.
				if (chars.length == 1) {
					chars[0] = (char) (chars[0] ^ 118);
					break;
				}
			}
		}

		return chars;
	}

}
