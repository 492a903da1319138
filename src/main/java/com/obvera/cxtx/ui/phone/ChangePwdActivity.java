/*
 * Lets a user change their password by entering the old password and the new one twice. The
 * entries are checked on the UI thread before the server's change-password request runs on a
 * background thread. The worker never touches views. It reports back through mHandler with
 * MSG_OCCUR_EXCEPTION on failure or MSG_END_CHANGE on success, and either message closes the
 * progress dialog that MSG_BEGIN_CHANGE opened. Success shows the server's message, if there is
 * one, and finishes the activity. Failure keeps the form open for another attempt.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class ChangePwdActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ChangePwdActivity";
	private Context mContext;
	private String mUid;
	private Button mBackBtn;
	private EditText mEditOld;
	private EditText mEditNew;
	private EditText mEditConfirm;
	private Button mConfirmBtn;

	private MyProgressDialog mProgressDialog;  // 进度框
	// 消息类型
	private static final int MSG_BEGIN_CHANGE = 13;
	private static final int MSG_END_CHANGE = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private static final int MSG_HIDE_DIALOG = 16;

	/**
	 * Built on the main thread, so the worker's results land here, where dialogs and toasts may be
	 * shown; msg.obj carries an optional text to display.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String errorMsg = null;
			switch(msg.what){
			case MSG_BEGIN_CHANGE:
				// The dialog is created lazily once and reused on later attempts; onDestroy
				// dismisses it and clears the field.
				if(mProgressDialog == null){
					mProgressDialog = new MyProgressDialog(ChangePwdActivity.this);
					mProgressDialog.setMessage(getString(R.string.registering));
				}
				mProgressDialog.show();
				break;
			case MSG_END_CHANGE:
				if(mProgressDialog != null)
					mProgressDialog.cancel();
				// A null server message shows no toast, but the activity still finishes.
				errorMsg = (String)msg.obj;
				if(errorMsg != null){
					Toast toast = Toast.makeText(ChangePwdActivity.this,
							errorMsg, Toast.LENGTH_LONG);
					toast.show();
				}
				finish();
				break;
			// Network, server or parse failures keep the activity open and show the exception
			// text, or the connection failure text when the exception has none.
			case MSG_OCCUR_EXCEPTION:
				errorMsg = (String)msg.obj;
				if(mProgressDialog != null)
					mProgressDialog.cancel();
				if(errorMsg != null){
					Toast toast = Toast.makeText(ChangePwdActivity.this,
							errorMsg,Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			case MSG_HIDE_DIALOG:
				if(mProgressDialog != null)
					mProgressDialog.cancel();
				break;
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		mContext = getApplicationContext();
		initView();
	}

	public void initView() {
		// uid comes from the launching intent and is null when that extra is absent.
		mUid = getIntent().getStringExtra("uid");
		mBackBtn = (Button) findViewById(R.id.changepwd_back);
		mBackBtn.setOnClickListener(this);
		mEditOld = (EditText) findViewById(R.id.changepwd_old_pwd_et);
		mEditNew = (EditText) findViewById(R.id.changepwd_new_pwd_et);
		mEditConfirm = (EditText) findViewById(R.id.changepwd_confirm_pwd_et);

		mConfirmBtn = (Button) findViewById(R.id.changepwd_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepwd_back:
			finish();
			break;
		case R.id.changepwd_confirm_btn:
			do_update();
			break;

		default:
			break;
		}
	}

	// 修改内容
	public void do_update() {
		hideSoftKeyboard();
		// Values are trimmed, so surrounding spaces are dropped and a spaces-only entry counts as
		// empty.
		String old = mEditOld.getText().toString().trim();
		String password = mEditNew.getText().toString().trim();
		String aginPwd = mEditConfirm.getText().toString().trim();

		// The checks run in this order, so a mismatch is reported first even when a field is
		// blank. For example, new "abc" with an empty confirm gives the mismatch toast, not the
		// empty-password one. Two blank new fields match and fall through to the later checks.
		if (!password.equals(aginPwd)) {
			Toast toast = Toast.makeText(mContext,
					R.string.register_error_pwd, Toast.LENGTH_LONG);
			toast.show();
		} else if(old.equals("")){
			Toast toast = Toast.makeText(mContext,
				R.string.changepwd_null_old, Toast.LENGTH_LONG);
			toast.show();
		} else if (password.equals("") || aginPwd.equals("")) {
			Toast toast = Toast.makeText(mContext,
					R.string.register_null_pwd, Toast.LENGTH_LONG);

			toast.show();
		} else {
			// The begin message is queued before the thread starts, so the dialog is shown before
			// the worker's result can be handled.
			mHandler.sendEmptyMessage(MSG_BEGIN_CHANGE);
			update(mUid, old, password);
		}
	}

	// 服务器处理
	public void update(String uid, final String old, final String pwd) {
		// Runs the blocking request off the main thread. Each of the three caught exception types
		// maps to its own message, or to the fixed connection-failure text when it has none.
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				SucceedResponse res = null;
				try {
					res = CXTXServer.getInstance().changePwd(old, pwd);
				} catch (IOException e1) {
					e1.printStackTrace();
					errorMsg = e1.getMessage() != null ? e1.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				// errorMsg stays null only when changePwd returned without throwing, which is the
				// branch that reads res.
				if(errorMsg != null){
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(MSG_END_CHANGE);
					msg.obj = res.message;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog is not left attached to a window that is going away.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// 隐藏软键盘
	public void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, and then there is no window token to
		// hide the keyboard from.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
