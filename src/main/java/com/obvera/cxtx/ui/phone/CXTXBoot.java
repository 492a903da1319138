/*
 * Splash screen that shows a cached boot logo at once, restores the saved login state, loads car
 * brand, shop and nation data on a worker thread, and opens HomeActivity once that loading is done
 * and at least MIN_BOOT_TIME ms have passed since launch. It also asks the server for a newer logo
 * for this screen size, and a worker thread downloads it into the cache file. The new logo is only
 * shown on a later launch, when showCaceFile reads that file. The "boot_version" preference
 * records which logo version is cached.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.BootLogoInfo;
import com.obvera.cxtx.unit.CarBrand;
import com.obvera.cxtx.unit.NationParse;
import com.obvera.cxtx.unit.ShopInMap;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.util.MyUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class CXTXBoot extends Activity {
	private static final String CACHE_LOGO_NAME = "cxtx_logo.jpg";
	private ImageView mBootView;
	private static final int MSG_OBTAIN_LOGO_SUCCESS = 111;
	private static final int MIN_BOOT_TIME = 1500; 
	private long mActivityLaunchTime;
	private SharedPreferences mPerferences;
	/**
	 * Created on the main thread, so handleMessage runs there, and each download is moved to a new
	 * thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_OBTAIN_LOGO_SUCCESS) {
				final BootLogoInfo bootInfo = (BootLogoInfo) msg.obj;
				if (bootInfo != null) {
					final SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					String version = pref.getString("boot_version", "");
					// An empty version means no logo has been stored yet, so the logo is
					// downloaded whatever version the server reports.
					if (!version.equals("")) {
						// The stored text comes from String.valueOf(bootInfo.version), so it
						// parses back as a number. For example, stored "1.0" against a server
						// value of 1.1 starts a download.
						double oldVersion = Double.parseDouble(version);
						if (oldVersion < bootInfo.version) {
							if (bootInfo.img_path != null) {
								new Thread() {
									public void run() {
										File file = new File(getCacheDir(),
												CACHE_LOGO_NAME);
										Bitmap bitmap = ImageLoader.mInstance
												.loadImageFromUrl(
														"http://img.example:8080/cxtx/"
																+ bootInfo.img_path,
														file);
										// The version is saved only after a successful load, so a
										// failed download is tried again on the next launch.
										if (bitmap != null) {
											SharedPreferences.Editor edt = pref.edit();
											edt.putString("boot_version",
													String.valueOf(bootInfo.version));
											edt.commit();
										}
									}
								}.start();
							}
						}
					}else {
						if (bootInfo.img_path != null) {
							new Thread() {
								public void run() {
									File file = new File(getCacheDir(),
											CACHE_LOGO_NAME);
									Bitmap bitmap = ImageLoader.mInstance
											.loadImageFromUrl(
													"http://img.example:8080/cxtx/"
															+ bootInfo.img_path,
													file);
									if (bitmap != null) {
										SharedPreferences.Editor edt = pref.edit();
										edt.putString("boot_version",
												String.valueOf(bootInfo.version));
										edt.commit();
									}
								}
							}.start();
						}
					}
				}
			}
		}
	};
	/**
	 * Calls finish() after starting HomeActivity, so pressing back does not return to the splash
	 * screen.
	 */
	private Runnable mBootRB = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(CXTXBoot.this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cxtxboot);
		// Recorded before any work starts, so the minimum display time is measured from here.
		mActivityLaunchTime = System.currentTimeMillis();
		mBootView = (ImageView) findViewById(R.id.logoview);
		showCaceFile();
		mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		long time = mPerferences.getLong("last_login", -1);
		// Log in again when the last login is more than a day old
		if ((time != -1) && (System.currentTimeMillis() - time > 86400000)) {
			String account = mPerferences.getString("account", null);
			String password = mPerferences.getString("password", null);
			login(account, password);
		}
		boolean isAutoLogin = mPerferences.getBoolean("auto", true);
		if (isAutoLogin) {
			String uid = mPerferences.getString("uid", null);
			String nick = mPerferences.getString("nick", null);
			int sex = mPerferences.getInt("sex", 0);
			int level = mPerferences.getInt("level", 2);
			String photo = mPerferences.getString("photo", null);
			String activity = mPerferences.getString("activity", null);
			String phone = mPerferences.getString("phone", null);
			// Skips auto login for a null uid, an empty uid or the literal text "null".
			if (uid != null && !uid.equals("") && !uid.equals("null")) {
				CXTXServer.getInstance().setDataForAutoLogin(uid, nick, sex,
						level, photo, activity, phone);
			}
			//设置JPUSH别名
			JPushInterface.setAliasAndTags(getApplicationContext(), uid, null);
		}
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int screenWidth = dMetrics.widthPixels;
		int screenHeight = dMetrics.heightPixels;
		Config.SCREEN_WIDTH = screenWidth;
		initialize();

		// Ad pictures use a 8:3 width-to-height ratio. For example, a width of 720 gives a height
		// of 270.
		Config.AD_PIC_HEIGHT = (int) (screenWidth / 8.0f * 3.0f);
		updateBootLogo(screenWidth, screenHeight);
		try {
			PackageInfo packageInfo = getApplicationContext()
					.getPackageManager().getPackageInfo(getPackageName(), 0);
			Config.app_version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//注册未捕获异常处理类
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}
	
	/**
	 * Sends the stored credentials on a worker thread. The result is not read here, and any
	 * failure is only printed.
	 */
	public void login(final String number,final String pwd) {
		new Thread() {
			public void run() {
				try {
					// pwd is the MD5 digest LoginActivity saved, sent as it is
					CXTXServer.getInstance().userLogin(number, 1, pwd);
				} catch (IOException e) {
					e.printStackTrace();
					e.getMessage();
				} catch (CXTXNetException e) {
					e.printStackTrace();
					e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					e.getMessage();
				}
			}
		}.start();
	}

	/**
	 * decodeFile returns null when the cache file does not exist yet, which leaves the layout's
	 * own background in place.
	 */
	private void showCaceFile() {
		Bitmap logoBmp = BitmapFactory.decodeFile(getCacheDir()
				+ "/" + CACHE_LOGO_NAME);
		if (logoBmp != null && mBootView != null) {
			mBootView.setBackgroundDrawable(new BitmapDrawable(logoBmp));
		}
	}

	/**
	 * Passes the screen size so the server can return a logo that suits it, and hands the result
	 * to mHandler.
	 */
	private void updateBootLogo(final int width, final int height) {
		new Thread() {
			public void run() {
				String errorMsg = null;
				BootLogoInfo bootInfo = null;
				try {
					bootInfo = CXTXServer.getInstance().getBootLogo(width,
							height);
				} catch (IOException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				}
				// A message is sent only when there was no exception and some info came back. On
				// any failure the cached logo stays as it is.
				if (errorMsg == null && bootInfo != null) {
					Message msg = mHandler.obtainMessage(
							MSG_OBTAIN_LOGO_SUCCESS, bootInfo);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Saves the image at url into the cache directory under fileName on a worker thread, and
	 * ignores the returned bitmap.
	 */
	public  void downLogoFile(final String url, final String fileName) {
		new Thread() {
			public void run() {
				File file = new File(getCacheDir(), fileName);
				ImageLoader.mInstance.loadImageFromUrl(url, file);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending delayed mBootRB, so HomeActivity is not started after this activity has
		// been destroyed.
		mHandler.removeCallbacks(mBootRB);
		super.onDestroy();
	}
	
	/**
	 * The three data loads run one after another on a single worker thread, and the switch to
	 * HomeActivity is scheduled only after all of them return.
	 */
	private void initialize() {
		new Thread() {
			public void run() {
				CarBrand.getInstance().init(CXTXBoot.this);
				ShopInMap.getInstance().parse(CXTXBoot.this);
				NationParse.getInstance().parse(CXTXBoot.this);
				long time = System.currentTimeMillis();
				// If loading took 400 ms, the remaining 1100 ms are waited out. Any elapsed time
				// past 1500 ms posts the switch at once.
				if (MIN_BOOT_TIME < (time - mActivityLaunchTime)) {
					mHandler.post(mBootRB);
				} else {
					mHandler.postDelayed(mBootRB, MIN_BOOT_TIME
							- (time - mActivityLaunchTime));
				}
			}
		}.start();
	}
}
