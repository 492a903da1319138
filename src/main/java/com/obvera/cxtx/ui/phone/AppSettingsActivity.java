/*
 * Lets the user toggle auto-login and push delivery and clear cached data. Both toggles read their
 * initial state from default SharedPreferences, where "auto" and "push" default to true, and write
 * back through one shared editor on each change. Turning auto-login on also saves the current
 * user's profile fields, and turning it off removes the saved uid. Push changes also resume or
 * stop JPush. Clearing the cache asks for confirmation first.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.ImageLoader;

public class AppSettingsActivity extends Activity implements View.OnClickListener {

	private RelativeLayout mClearCache;
	private RelativeLayout mLoginOption;
	private CheckBox mCheckBox;
	private CheckBox mPushCheckBox;
	private TextView mClearComment;
	private TextView mLoginComment;
	private Button mBack;
	private SharedPreferences mPerferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_settings);
		initView();
	}

	public void initView() {
		mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by both checkbox listeners; each listener commits after its own
		// changes.
		final SharedPreferences.Editor mEditor = mPerferences.edit();
		final boolean isAutoLogin = mPerferences.getBoolean("auto", true);
		boolean isAutoPush = mPerferences.getBoolean("push", true);

		mClearCache = (RelativeLayout) findViewById(R.id.settings_clear_cache_con);
		mClearCache.setOnClickListener(this);

		mClearComment = (TextView) findViewById(R.id.settings_clear_cache_comment);

		mLoginOption = (RelativeLayout) findViewById(R.id.settings_login_option_con);
		mLoginOption.setOnClickListener(this);
		mLoginComment = (TextView) findViewById(R.id.settings_login_option_comment);

		mCheckBox = (CheckBox) findViewById(R.id.settings_login_auto_checkbox);
		// The checkbox state is set before the listener is attached, so restoring it does not
		// trigger a save.
		if (isAutoLogin) {
			mCheckBox.setChecked(true);
			mLoginComment.setText(R.string.settings_login_option_text_2);
		} else {
			mCheckBox.setChecked(false);
			mLoginComment.setText(R.string.settings_login_option_text_1);
		}

		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mEditor.putBoolean("auto", true);
					mLoginComment.setText(R.string.settings_login_option_text_2);
					UserInfo mUserInfo = CXTXServer.getInstance()
							.getCurrentUser();
					// Without a logged-in user only the flag is stored; otherwise the profile is
					// written and committed through a separate editor before the flag is committed
					// below.
					if (mUserInfo != null) {
						saveAutoLoginData(mUserInfo.basic_info.uid,
								mUserInfo.basic_info.nick,
								mUserInfo.basic_info.sex,
								mUserInfo.basic_info.level,
								mUserInfo.basic_info.photo,
								mUserInfo.latest_activity.title,
								mUserInfo.basic_info.mobile);
					}
				} else {
					mEditor.putBoolean("auto", false);
					// Putting null removes the key, so no saved uid remains once auto-login is
					// off.
					mEditor.putString("uid", null);
					mLoginComment
							.setText(R.string.settings_login_option_text_1);
				}
				mEditor.commit();
			}
		});

		mPushCheckBox = (CheckBox) findViewById(R.id.settings_push_auto_checkbox);
		// Set before the listener is attached, so opening the screen does not resume or stop push.
		mPushCheckBox.setChecked(isAutoPush);
		mPushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor.putBoolean("push", isChecked);
				mEditor.commit();
				if (isChecked) {
					JPushInterface
							.resumePush(getApplicationContext());
				} else {
					JPushInterface.stopPush(getApplicationContext());
				}
			}
		});

		mBack = (Button) findViewById(R.id.app_settings_back);
		mBack.setOnClickListener(this);
	}

	/**
	 * Writes seven profile values under fixed keys and commits them together, so a reader sees
	 * either all of this batch or none of it.
	 */
	public void saveAutoLoginData(String uid, String nick, int sex, int level,
			String photo, String activity, String phone) {
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString("uid", uid);
		mEditor.putString("nick", nick);
		mEditor.putInt("sex", sex);
		mEditor.putInt("level", level);
		mEditor.putString("photo", photo);
		mEditor.putString("activity", activity);
		mEditor.putString("phone", phone);

		mEditor.commit();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.app_settings_back:
			finish();
			break;
		case R.id.settings_clear_cache_con:
			showDialog();
			break;
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.settings_clear_cache_title)
				.setPositiveButton(R.string.confirm,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes the five named cache files from app-private storage;
								// deleteFile returns false for a file that does not exist, so a
								// missing cache is simply skipped. The image loader cache is
								// cleared afterwards.
								deleteFile("index_cache");

								deleteFile("mall_cache");

								deleteFile("service_cache");

								deleteFile("shop_category_cache");

								deleteFile("product_category_cache");

								ImageLoader.mInstance
										.clearImageLoaderCache(false);
							}
						})
				.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener() {

							// Cancelling does nothing beyond closing the dialog.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();

	}
}
