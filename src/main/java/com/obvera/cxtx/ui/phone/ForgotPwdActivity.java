/*
 * Asks the server to reset the password for an entered phone number and closes the screen once the
 * server answers. do_reset rejects an empty number, queues MSG_BEGIN_RESET to show a progress
 * dialog, and reset() calls CXTXServer.forgotPwd on a background thread. That thread posts either
 * the SucceedResponse or an error text to mHandler on the main thread. Any response, whatever its
 * code, is shown as a toast and finishes the activity, while an exception keeps the screen open
 * for another try.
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
import com.obvera.cxtx.util.MD5;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class ForgotPwdActivity extends Activity implements View.OnClickListener {
	private static final int MSG_BEGIN_RESET = 13;
	private static final int MSG_END_RESET = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private Button mBackBtn;
	private Button mResetBtn;
	private MyProgressDialog mProgressDialog;
	private Context mContext;
	private EditText mNumber;

	/**
	 * Bound to the main thread when the activity is built; the worker thread only posts messages
	 * here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BEGIN_RESET:
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(ForgotPwdActivity.this);
					mProgressDialog.setMessage(getString(R.string.forgot_reseting_pwd_dialog));
				}
				mProgressDialog.show();
				break;
			case MSG_END_RESET:
				if (mProgressDialog != null) {
					// Here the dialog is cancelled, not hidden as in the edit screens, since the
					// activity finishes right after.
					mProgressDialog.cancel();
				}
				// The server message is shown for any response code, and the activity then
				// finishes, even if the response is null.
				SucceedResponse success =  (SucceedResponse) msg.obj;
				if (success!=null) {
					Toast.makeText(ForgotPwdActivity.this, success.message,
							Toast.LENGTH_LONG).show();
				}
				ForgotPwdActivity.this.finish();
				break;
			case MSG_OCCUR_EXCEPTION:
				String causeText = (String) msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}

				// The screen stays open after an exception, so the user can edit the number and
				// retry.
				if (causeText != null) {
					Toast.makeText(ForgotPwdActivity.this, causeText,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);
		mContext = this.getApplicationContext();
		initView();
	}

	public void initView() {
		mBackBtn = (Button) findViewById(R.id.forgotpwd_back);
		mBackBtn.setOnClickListener(this);
		mNumber = (EditText) findViewById(R.id.forgot_number_et);
		mResetBtn = (Button) findViewById(R.id.reset_confirm_btn);
		mResetBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgotpwd_back:
			ForgotPwdActivity.this.finish();
			break;
		case R.id.reset_confirm_btn:
			do_reset();
			break;
		default:
			break;
		}
	}

	public void do_reset() {
		hideSoftKeyboard();
		// Trimming makes whitespace-only input count as empty, so "  " shows register_null_phone
		// and no request is sent.
		String number = mNumber.getText().toString().trim();
		if (number == null || number.equals("")) {
			Toast.makeText(mContext, R.string.register_null_phone,
					Toast.LENGTH_LONG).show();
			return;
		}

		// The dialog message is queued, so it is shown on a later main-loop pass while the request
		// thread runs.
		mHandler.sendEmptyMessage(MSG_BEGIN_RESET);
		reset(number);
	}

	public void reset(final String number) {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;

				SucceedResponse res = null;
				MD5 md5 = new MD5();

				try {
					res = CXTXServer.getInstance().forgotPwd(number);

					// If the progress dialog reports itself cancelled after the call returns, the
					// thread exits without posting a result.
					if (mProgressDialog !=null && mProgressDialog.isCancelled()) {
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					// A null exception message is replaced with the fixed connection failure text,
					// so the error branch is always taken for a caught failure.
					errorMsg = e1.getMessage() != null ? e1.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e2) {
					e2.printStackTrace();
					errorMsg = e2.getMessage() != null ? e2.getMessage() : "服务器连接失败！";
				} catch (JSONException e3) {
					e3.printStackTrace();
					errorMsg = e3.getMessage() != null ? e3.getMessage() : "服务器连接失败！";
				}

				if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				} else {
					// obtainMessage with an object sets msg.obj to the response in the same call.
					Message msg = mHandler.obtainMessage(MSG_END_RESET,res);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The not_login toast appears only on the system Back key; the on-screen back button calls
		// finish() and shows nothing.
		Toast.makeText(this, R.string.not_login, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still open and drops the reference so it does not outlive the
		// activity.
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	public void hideSoftKeyboard() {    
		if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {    
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}    
	}
}
