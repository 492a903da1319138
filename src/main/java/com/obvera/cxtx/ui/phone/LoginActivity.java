/*
 * Signs a user in from a phone number and password. The login button checks both fields and stores
 * the account and a digest of the password in the default shared preferences. It then shows a
 * progress dialog and runs the server call on a worker thread. The worker reports back through
 * mHandler: on success that handler records the login time, may cache profile fields for auto
 * login, binds the push alias to the user id and finishes with RESULT_OK; on failure it closes the
 * dialog and shows the error. Back, register and forgot-password only finish or open other
 * screens.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Codes mHandler understands: do_login posts the begin code before starting the worker, and
	 * the worker posts at most one of the other two, none when a cancelled dialog makes it stop
	 * early.
	 */
	private static final int MSG_BEGIN_LOGIN = 13; //登录开始
	private static final int MSG_END_LOGIN = 14;   //登录成功
	private static final int MSG_OCCUR_EXCEPTION = 15; //登录失败
	
	/**
	 * 返回按钮
	 */
	private Button mBackBtn;
	/**
	 * 注册按钮
	 */
	private Button mRegisteBtn;
	
	/**
	 * 账号输入框
	 */
	private EditText mLoginNumber;
	/**
	 * 密码输入框
	 */
	private EditText mLoginPwd;
	/**
	 * 登录按钮
	 */
	private Button mLoginBtn;
	/**
	 * 找回密码布局
	 */
	private RelativeLayout mForgotCon;
	
	/**
	 * Application context, used for the empty-field toasts in do_login.
	 */
	private Context mContext;
	
	/**
	 * 配置文件
	 */
	private SharedPreferences mPerferences;
	
	/**
	 * 登录动画
	 */
	private MyProgressDialog mProgressDialog;
	
	/**
	 * Created on the main thread along with the activity, so messages posted from the login worker
	 * are handled on the UI thread, where dialogs, preferences and finish() can be used.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BEGIN_LOGIN: {
				// The dialog is built on the first attempt and reused by later ones; onDestroy
				// dismisses it and drops the reference.
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(LoginActivity.this);
					mProgressDialog.setMessage(getString(R.string.logining));
				}
				mProgressDialog.show();
				break;
			}
			case MSG_END_LOGIN: {
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}
				// do_login normally sets mPerferences already; this fallback keeps the success
				// branch from failing if it was not set.
				if (mPerferences == null) {
					mPerferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				}
				// last_login holds the wall-clock time, in milliseconds, of this successful login.
				mPerferences.edit().putLong("last_login", System.currentTimeMillis()).commit();
				// Profile caching is on unless the auto preference was saved as false.
				boolean isAutoLogin = mPerferences.getBoolean("auto", true);
				// The profile comes from the server singleton's current user; its basic_info and
				// latest_activity must be non-null here.
				UserInfo mUserInfo = CXTXServer.getInstance().getCurrentUser();
				if (isAutoLogin) {
					// 保存自动登陆数据
					saveAutoLoginData(mUserInfo.basic_info.uid, mUserInfo.basic_info.nick, mUserInfo.basic_info.sex,
							mUserInfo.basic_info.level, mUserInfo.basic_info.photo, mUserInfo.latest_activity.title, mUserInfo.basic_info.mobile);
				}
				// Registers the user id as this device's JPush alias, with no tags.
				JPushInterface.setAliasAndTags(getApplicationContext(), mUserInfo.basic_info.uid, null);
				// A caller that started this screen for a result gets RESULT_OK only on this path;
				// the back button finishes without setting a result.
				setResult(RESULT_OK);
				finish();
				break;
			}
			case MSG_OCCUR_EXCEPTION: {
				// The login worker always sends a non-null text here, either the exception's
				// message or its fixed fallback.
				String causeText = (String) msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				if (causeText != null) {
					Toast.makeText(LoginActivity.this, causeText, Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The application context outlives this activity, which is why do_login's toasts use it.
		mContext = getApplicationContext();
		
		//初始化界面
		initView();
	}

	/**
	 * Binds the four clickable views to onClick; the two text fields are only read when the login
	 * button is pressed.
	 */
	public void initView() {
		mBackBtn = (Button) findViewById(R.id.login_back);
		mBackBtn.setOnClickListener(this);
		
		mRegisteBtn = (Button) findViewById(R.id.login_register);
		mRegisteBtn.setOnClickListener(this);
		
		mLoginNumber = (EditText) findViewById(R.id.login_number_et);
		mLoginPwd = (EditText) findViewById(R.id.login_pwd_et);
		mLoginBtn = (Button) findViewById(R.id.login_login_btn);
		mLoginBtn.setOnClickListener(this);
		
		mForgotCon = (RelativeLayout) findViewById(R.id.container_forgot_pwd);
		mForgotCon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Dispatches by view id; ids not listed are ignored.
		switch (v.getId()) {
		case R.id.container_forgot_pwd: {
			Intent intent = new Intent(this, ForgotPwdActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.login_back: {
			finish();
			break;
		}
		case R.id.login_register: {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.login_login_btn: {
			do_login();
			break;
		}
		}
	}
	
	/**
	 * 登录
	 */
	public void do_login() {
		
		// 关闭软键盘
		hideSoftKeyboard();
		
		// Both values are trimmed, so a field of only spaces counts as empty and is rejected
		// below, and a password with outer spaces is sent and hashed without them.
		String number = mLoginNumber.getText().toString().trim();
		String password = mLoginPwd.getText().toString().trim();
		if (number == null || number.equals("")) {
			Toast.makeText(mContext, R.string.register_null_phone, Toast.LENGTH_LONG).show();
			return;
		}
		if (password == null || password.equals("")) {
			Toast.makeText(mContext, R.string.register_null_pwd, Toast.LENGTH_LONG).show();
			return;
		}
		//保存登录账号和密码（只存登录时发送的MD5摘要，不存明文）
		if (mPerferences == null) {
			// Fetched on the first attempt; the success branch of mHandler and saveAutoLoginData
			// reuse it.
			mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// These values are written before the network call, so the account and digest stay stored
		// even when this login fails.
		SharedPreferences.Editor editor = mPerferences.edit();
		editor.putString("account", number);
		editor.putString("password", new MD5().getMD5ofStr(password));
		editor.commit();
		
		// 发送登录状态
		mHandler.sendEmptyMessage(MSG_BEGIN_LOGIN);
		// 返回会员数据
		login(number, password);
	}
	
	/**
	 * 保存自动登陆数据
	 * 
	 * @param uid
	 * @param nick
	 * @param sex
	 * @param level
	 * @param photo
	 * @param activity
	 * @param phone
	 */
	public void saveAutoLoginData(String uid, String nick, int sex, int level, String photo, String activity, String phone) {
		// Needs mPerferences to be set, which holds because it is only called from the success
		// branch after that branch ensures it; commit() writes before returning.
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
	
	/**
	 * Runs userLogin on a new thread so the network call stays off the UI thread; the plain
	 * password is hashed here with the same MD5 helper do_login used for the stored copy.
	 */
	public void login(final String number, final String pwd) {
		
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				UserInfo res = null;
				MD5 md = new MD5(); 
				try {
					res = CXTXServer.getInstance().userLogin(number, 1, md.getMD5ofStr(pwd));
					// If the user cancelled the progress dialog during the request, a successful
					// result is dropped and nothing is posted; the catch branches below still post
					// their error.
					if (mProgressDialog != null && mProgressDialog.isCancelled()) {
						return;
					} 
				} catch (IOException e) {
					e.printStackTrace();
					// Each of the three failure types becomes the exception's message, or a fixed
					// fallback text when it has none, so a non-null errorMsg marks failure.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				
				// One outcome message per completed request: msg.obj carries the error text or the
				// returned UserInfo.
				if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(MSG_END_LOGIN);
					msg.obj = res;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing, not just hiding, removes the dialog window so it is not left attached after
		// the activity is destroyed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * 关闭软键盘
	 */
	public void hideSoftKeyboard() { 
		// The keyboard is hidden through the focused view's window token; with no focused view
		// there is no token and nothing is done.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			if (getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
