/*
 * Shows a menu whose visible rows depend on whether CXTXServer has a current user, and recomputes
 * them on every resume. initView only looks up views and wires the setting and about rows. The
 * login, register, logout and change-password rows get their click listeners in onResume,
 * according to the login state. Logging out goes through a confirmation dialog managed with
 * showDialog and onCreateDialog; it ends the server session and clears the stored uid preference
 * before opening the login screen.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.UserInfo;

public class MoreActivity extends Activity implements View.OnClickListener {
	private RelativeLayout mLogin;
	private RelativeLayout mRegister;
	private RelativeLayout mChangePwd;
	private RelativeLayout mLoginOut;
	private TextView mLogined;
	private RelativeLayout mSetting;
	private RelativeLayout mAbout;
	private Resources mRes;
	/**
	 * Dialog id shared by the click handler, onCreateDialog and onStop.
	 */
	private static final int DIALOG_ID_LOGOUT_WARING = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initView();
	}

	// 初始化界面
	public void initView() {

		// Cached so onResume can fetch the logout label pattern.
		mRes = getResources();
		mLogin = (RelativeLayout) findViewById(R.id.container_login);

		mRegister = (RelativeLayout) findViewById(R.id.container_register);

		mChangePwd = (RelativeLayout) findViewById(R.id.container_change_pwd);

		mLoginOut = (RelativeLayout) findViewById(R.id.container_login_out);

		mLogined = (TextView) findViewById(R.id.login_out_id_text);

		mSetting = (RelativeLayout) findViewById(R.id.container_setting);
		mSetting.setOnClickListener(this);

		mAbout = (RelativeLayout) findViewById(R.id.container_about);
		mAbout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// 判断当前用户的登陆状态 设置界面
		UserInfo mUserInfo = CXTXServer.getInstance().getCurrentUser();
		// Logged out: only the login and register rows are shown and listened to. The logout and
		// change-password rows are hidden, so any listeners left from an earlier logged-in resume
		// cannot be tapped.
		if (mUserInfo == null) {
			mLogin.setOnClickListener(this);
			mLogin.setVisibility(View.VISIBLE);
			mRegister.setOnClickListener(this);
			mRegister.setVisibility(View.VISIBLE);
			mLoginOut.setVisibility(View.GONE);
			mChangePwd.setVisibility(View.GONE);

		} else {
			mLogin.setVisibility(View.GONE);
			mRegister.setVisibility(View.GONE);
			mLoginOut.setOnClickListener(this);
			mLoginOut.setVisibility(View.VISIBLE);
			mChangePwd.setOnClickListener(this);
			// member_login_out is a format pattern that receives the user's mobile field.
			mLogined.setText(String.format(
					mRes.getString(R.string.member_login_out),
					mUserInfo.basic_info.mobile));
			mChangePwd.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	// 处理点击
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.container_login:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.container_login_out:
			// onCreateDialog builds the dialog on first use, and showDialog reuses it until onStop
			// removes it.
			showDialog(DIALOG_ID_LOGOUT_WARING);
			break;
		case R.id.container_register:
			intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.container_change_pwd:
			intent = new Intent(this, ChangePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.container_setting:
			intent = new Intent(this, AppSettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.container_about:
			intent = new Intent(this, AppAboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}
	//创建对话框
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		if (id == DIALOG_ID_LOGOUT_WARING) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage(getString(R.string.confrim_logout));
			build.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Ends the session, then writes a null uid to the default preferences,
							// then opens login. This activity stays in the back stack and will
							// show the logged-out rows on its next resume.
							CXTXServer.getInstance().loginOut();
							SharedPreferences mPerferences = PreferenceManager
									.getDefaultSharedPreferences(MoreActivity.this);
							mPerferences.edit().putString("uid",
									null).commit();
							Intent intent = new Intent(MoreActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					});
			build.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog.
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
			dialog = build.create();
		} else {
			// Any other id goes to the default implementation.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		// Removing rather than dismissing drops the cached dialog, so the next showDialog builds a
		// fresh one.
		removeDialog(DIALOG_ID_LOGOUT_WARING);
		super.onStop();
	}
}
