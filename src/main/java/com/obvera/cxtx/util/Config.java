/*
 * Holds static values shared across the app (server base address, network flag, screen width, ad
 * picture height, app version) and helpers for SD card state, phone and email format checks and
 * hiding the soft keyboard.
 */
package com.obvera.cxtx.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Pattern;

/**
 * 全局配置
 * 
 */
public class Config {
	// 服务器接口地址
	public static final String SERVER_URL = "http://app.server.example:8080/app/";

	// 网络是否连接
	public static boolean netWorkConnected = true;
	// 屏幕宽度
	public static int SCREEN_WIDTH;
	// 广告图片高度
	public static int AD_PIC_HEIGHT = 0;
	// 当前版本号
	public static String app_version;

	/**
	 * SD卡是否可用
	 */
	public static boolean checkSDCard() {
		// Only the fully mounted state counts; for example a card mounted read-only returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否手机号码（11位，以1开头）
	 */
	public static boolean isPhoneNumber(String number) {
		// Null gives false; exactly eleven digits starting with 1 pass, so a leading "+", spaces
		// or a twelfth digit fail.
		return number != null && Pattern.matches("^1\\d{10}$", number);
	}

	/**
	 * 是否邮箱地址
	 */
	public static boolean isEmailAddress(String email) {
		return email != null
				&& Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * 隐藏输入法
	 */
	public static void hideSoftInputKeyboard(Activity activity) {
		// With nothing focused, the decor view still supplies a window token for the hide call.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
