/*
 * Changes the user's mobile number in two server steps. do_get_code sends the entered number to
 * getAuthCode on a worker thread. On success, mHandler shows the server's message and starts a
 * once-a-second countdown that keeps the code button disabled. do_update checks the number,
 * password and code, shows the progress dialog through MSG_BEGIN_UPDATE, and update calls
 * updateMobileById on another thread. Both threads report only through mHandler, which runs on the
 * main thread and makes every view and dialog change.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class EditPhoneActivity extends Activity implements View.OnClickListener{
	private final static String TAG = EditPhoneActivity.class.getSimpleName();
	//update user phone
	private final static int MSG_BEGIN_UPDATE = 13;
	private final static int MSG_END_UPDATE = 14;
	private final static int MSG_OCCUR_EXCEPTION = 15;
	private final static int MSG_GET_CODE_SUCCESS = 16;
	
	/**
	 * Countdown tick; each tick posts itself again with a one-second delay until counter reaches
	 * 0.
	 */
	private final static int MSG_VERFIY_CODE_COUNT = 17;
	
	private Button mBackBtn;
	private Button mCodeBtn;
	private EditText mNewPhone;
	private EditText mEditPhonePwd;
	private EditText mEditPhoneCode;
	private Button mConfirmBtn;
	private MyProgressDialog mProgressDialog;
	private String mUid;
	private Context mContext;
	/**
	 * Seconds left on the code button; reset to 60 when a code request succeeds.
	 */
	private int counter = 60;
	/**
	 * Button label loaded once in onCreate. The countdown appends "(n)" to it and restores it when
	 * the count reaches 0.
	 */
	private String mGetCodeText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editphone);
		mContext = getApplicationContext();
		mGetCodeText = getString(R.string.register_get_code_text);
		initView();
	}
	
	public void initView(){
		mUid = getIntent().getStringExtra("uid");
		mBackBtn = (Button) findViewById(R.id.edit_phone_back);
		mBackBtn.setOnClickListener(this);
		
		mCodeBtn = (Button) findViewById(R.id.edit_phone_get_code); 
		mCodeBtn.setOnClickListener(this);
		
		mNewPhone = (EditText) findViewById(R.id.edit_phone_new_num_et);
		mEditPhonePwd = (EditText) findViewById(R.id.edit_phone_pwd_et);
		
		mEditPhoneCode = (EditText) findViewById(R.id.edit_phone_code_et);
		mConfirmBtn = (Button) findViewById(R.id.edit_phone_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
	}
	
	//设置响应
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.edit_phone_back:
			finish();
			break;
		case R.id.edit_phone_get_code:
			do_get_code();
			break;
		case R.id.edit_phone_confirm_btn:
			do_update();
			break;
		default:
			break;
		}
	}
	
	public void do_get_code(){
		// Only emptiness is checked here; the number's format is checked only in do_update.
		final String number = mNewPhone.getText().toString().trim();
		if(number == null || number.equals("")){
			Toast.makeText(this, R.string.register_null_phone, Toast.LENGTH_LONG).show();
			return;
		}
		// No progress dialog or cancel check is used for this request. The code button is disabled
		// only once the request succeeds, so it stays clickable while this thread runs and after a
		// failure.
		new Thread() {
			@Override
			public void run() {
				SucceedResponse res = null;
				String errorMsg = null;
				try {
					res = CXTXServer.getInstance().getAuthCode(number);
				}catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(MSG_GET_CODE_SUCCESS);
					// Reached only when the call returned; every caught exception sets errorMsg.
					msg.obj = res.message;
					mHandler.sendMessage(msg);
				}
			}
		}.start();	
	}
	
	public void do_update(){
		hideSoftKeyboard();
		String number = mNewPhone.getText().toString().trim();
		String code = mEditPhoneCode.getText().toString().trim();
		String password = mEditPhonePwd.getText().toString().trim();
		
		// Checks stop at the first failure, in this order: empty number, empty password, number
		// format through Config.isPhoneNumber, then empty code.
		if(number.equals("")){
			Toast.makeText(mContext, R.string.register_null_phone, Toast.LENGTH_LONG).show();
			return;
		}
		if(password.equals("")){
			Toast.makeText(mContext, R.string.register_null_pwd, Toast.LENGTH_LONG).show();
			return;
		}
		if(!Config.isPhoneNumber(number)){
			Toast.makeText(mContext, R.string.register_error_phone, Toast.LENGTH_LONG).show();
			return;
		}
		if(code.equals("")){
			Toast.makeText(mContext, R.string.register_null_code, Toast.LENGTH_LONG).show();
			return;
		}
		// Posted before the thread starts, so the progress dialog is queued before any reply is
		// handled.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		update(mUid, number, code,password );
	}
	
	//update phone number   uid String	【必填】用户ID
	public void update(final String uid,final String mobile,final String code,final String pwd){
		new Thread() {
			@Override
			public void run() {
				SucceedResponse res = null;
				String errorMsg = null;
				try {
					res = CXTXServer.getInstance().updateMobileById(uid, mobile, code, pwd);
					// When mProgressDialog reports isCancelled(), nothing is posted and the reply
					// is dropped, so the dialog is not hidden by this thread.
					if (mProgressDialog != null && mProgressDialog.isCancelled()) {
						return;
					}
				}catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}
				// Treated as success only when the call returned; every caught exception sets
				// errorMsg.
				if (errorMsg != null) {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
					msg.obj = errorMsg;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(MSG_END_UPDATE);
					msg.obj = res;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	//因为Handle是该线程内的消息队列，所以用一个变量来处理count应该是不错的选择
    private Handler mHandler = new Handler(){
    	
        @Override
        public void handleMessage(Message msg) {
        	// Used only by the countdown branch.
        	String text = null;
            switch(msg.what){
            case MSG_BEGIN_UPDATE:
                if(mProgressDialog == null){
                    mProgressDialog = new MyProgressDialog(EditPhoneActivity.this);
                    mProgressDialog.setMessage(getString(R.string.edit_updating));
                }
                mProgressDialog.show();
                break;
            case MSG_END_UPDATE:
                if (mProgressDialog != null) mProgressDialog.hide();
                SucceedResponse res = (SucceedResponse) msg.obj;
                // Only code 0 closes the screen. For any other code the server's message is shown
                // and the user stays on the form.
                if( res.code == 0 ){
                	Toast.makeText(getApplicationContext(), res.message, Toast.LENGTH_LONG).show();
                	Intent i = new Intent();  
                    i.putExtra("uid",mUid);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                	Toast.makeText(EditPhoneActivity.this, res.message, Toast.LENGTH_LONG).show();
                }
                break;
            case MSG_OCCUR_EXCEPTION:
                String causeText = (String) msg.obj;
                if (mProgressDialog != null) mProgressDialog.hide();
                if (causeText != null) {
                    Toast.makeText(EditPhoneActivity.this, causeText, Toast.LENGTH_LONG).show();
                }
                break;
            case MSG_GET_CODE_SUCCESS:
                String codeText = (String) msg.obj;
                 if (codeText != null) {
                     Toast.makeText(EditPhoneActivity.this, codeText, Toast.LENGTH_LONG).show();
                 }
                 // The first tick is queued before counter is reset, but it runs only after this
                 // branch returns, so it sees 60. Ticks show "(60)" down to "(0)" over 60 seconds
                 // (61 ticks), and the "(0)" label is replaced at once by the plain text.
                 sendEmptyMessage(MSG_VERFIY_CODE_COUNT);
                 counter = 60;
                 // Blocks a second code request until the countdown ends.
                 mCodeBtn.setClickable(false);
                 mCodeBtn.setTextColor(Color.GRAY);
                 break;
            case MSG_VERFIY_CODE_COUNT:
            	 text = mGetCodeText+"("+counter+")";
            	 if(mCodeBtn!=null) mCodeBtn.setText(text);
            	 if(counter == 0) {
                	 // Clears any tick still pending, so the countdown stops here.
                	 removeMessages(MSG_VERFIY_CODE_COUNT);
                	 mCodeBtn.setText(mGetCodeText);
					 mCodeBtn.setClickable(true);
					 mCodeBtn.setTextColor(Color.BLACK);
            	 }else {
                 	 // The decrement comes after the label is set, so each tick shows the count
                 	 // from before that tick.
                 	 counter--;
					 sendEmptyMessageDelayed(MSG_VERFIY_CODE_COUNT,1000);
                	 }
                 break;
            default:break;
            }
        }};	
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissed rather than hidden because the window is going away; nulling the field lets a
		// later MSG_BEGIN_UPDATE build a fresh dialog.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}	
	}

    public void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() returns null when no view in the window has focus; then no keyboard is up.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
