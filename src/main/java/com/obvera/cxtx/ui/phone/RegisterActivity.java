/*
 * Drives phone-number registration: the user asks for a verification code, then submits the
 * number, the code and a password typed twice. Both server calls run on plain background threads
 * and report back only through mHandler messages, so every view and dialog change happens on the
 * main thread. A successful code request starts a 60-second countdown that re-posts itself once a
 * second and keeps the code button unclickable until it reaches zero. Registration shows a
 * progress dialog first; success sets RESULT_OK and finishes, while any failure cancels the dialog
 * and toasts the error.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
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
import com.obvera.cxtx.unit.RegisterResponse;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * this Activity is used for user register
 */
public class RegisterActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "RegisterActivity";
    private Context mContext;
    private MyProgressDialog mProgressDialog;
    
    private EditText mRegisterNumber;
    private EditText mRegisterCode;
    private EditText mRegisterPwd;
    private EditText mRegisterPwdV;
    private Button mRegisterBtn;
    /**
     * Plain label of the code button, read once in onCreate; the countdown appends "(n)" to it and
     * puts it back unchanged at zero.
     */
    private String mGetCodeText;
    
    private Button mBackBtn;
    
    private Button mCodeBtn;
    /**
     * Seconds left in the countdown. Only mHandler touches it, on the main thread, and each
     * successful code request resets it to 60.
     */
    private int counter = 60;
    
    
    
    /**
     * Message codes for mHandler; worker threads post them so that all UI work stays on the main
     * thread.
     */
    private static final int MSG_BEGIN_REGISTER = 13;
    private static final int MSG_END_REGISTER = 14;
    private static final int MSG_OCCUR_EXCEPTION = 15;
    private static final int MSG_GET_CODE_SUCCESS = 16;
    private static final int MSG_VERFIY_CODE_COUNT = 17;
    
    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that builds the activity, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_BEGIN_REGISTER:
                // The dialog is built lazily on the first registration and reused for later
                // attempts.
                if (mProgressDialog == null) {
                    mProgressDialog = new MyProgressDialog(RegisterActivity.this);
                    mProgressDialog.setMessage(getString(R.string.registering));
                }
                mProgressDialog.show();
                break;
            case MSG_END_REGISTER:
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                Toast.makeText(getApplicationContext(), getString(R.string.register_success), Toast.LENGTH_LONG).show();
                // Reports success to an activity that started this one for a result, before this
                // screen closes.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case MSG_OCCUR_EXCEPTION:
                // msg.obj is the exception's message, or the connection failure text when it had
                // none.
                String message = (String) msg.obj;
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                if (message != null) {
                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case MSG_GET_CODE_SUCCESS:
                String hint = (String)msg.obj;
                if(hint!=null) {
                    Toast.makeText(RegisterActivity.this, hint, Toast.LENGTH_LONG).show();
                }
                //disable get code btn, and counter the sending time
                this.sendEmptyMessage(MSG_VERFIY_CODE_COUNT);
                // The tick queued just above is handled only after this case returns, so it
                // already sees counter reset to 60 and shows "(60)" first.
                counter = 60;
                mCodeBtn.setClickable(false);
                mCodeBtn.setTextColor(Color.GRAY);
                break;
            case MSG_VERFIY_CODE_COUNT:
                // Example: with counter at 3 the button shows the label plus "(3)", counter drops
                // to 2 and another tick is queued one second later. At 0 the plain label returns
                // and the button becomes clickable again.
                String text = mGetCodeText + "(" + counter + ")";
                if(mCodeBtn != null) {
                    mCodeBtn.setText(text);
                }
                if(counter != 0) {
                    counter--;
                    this.sendEmptyMessageDelayed(MSG_VERFIY_CODE_COUNT, 1000);
                } else {
                    // Clears any pending tick so the countdown ends here.
                    this.removeMessages(MSG_VERFIY_CODE_COUNT);
                    mCodeBtn.setText(mGetCodeText);
                    mCodeBtn.setClickable(true);
                    mCodeBtn.setTextColor(Color.rgb(0, 0, 0));
                }
                break;
            default:
                break;
            }
        };
    };

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The application context is used for the toasts in do_register, so they do not hold a
        // reference to this activity.
        mContext = getApplicationContext();
        mGetCodeText = getString(R.string.register_get_code_text);
        initView();
    }
    
    
    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout.
     */
    public void initView() {
        mBackBtn = (Button)findViewById(R.id.register_back);
        mBackBtn.setOnClickListener(this);
        mCodeBtn = (Button)findViewById(R.id.register_get_code);
        mCodeBtn.setOnClickListener(this);
        mRegisterNumber = (EditText)findViewById(R.id.register_number_et);
        mRegisterCode = (EditText)findViewById(R.id.register_verify_et);
        mRegisterPwd = (EditText)findViewById(R.id.register_pwd_et);
        mRegisterPwdV = (EditText)findViewById(R.id.register_pwd_verify_et);
        mRegisterBtn = (Button)findViewById(R.id.register_register_btn);
        mRegisterBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.register_get_code:
            do_get_code();
            break;
        case R.id.register_register_btn:
            do_register();
            break;
        case R.id.register_back:
            finish();
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Checks only that a number was entered; it does not call Config.isPhoneNumber as do_register
     * does. The request runs on a new thread. The result comes back as MSG_GET_CODE_SUCCESS
     * carrying the server message, or as MSG_OCCUR_EXCEPTION carrying the error text.
     */
    public void do_get_code() {
        final String number = mRegisterNumber.getText().toString().trim();
        if(number == null || number.equals("")) {
            Toast.makeText(this, R.string.register_null_phone, Toast.LENGTH_LONG).show();
            return;
        }
        
        new Thread() {
            public void run() {
                String errorMsg = null;
                SucceedResponse res = null;
               try {
                 res = CXTXServer.getInstance().getAuthCode(number);
            } catch (IOException e) {
                e.printStackTrace();
                errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
            } catch (CXTXNetException e) {
                e.printStackTrace();
                errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
            } catch (JSONException e) {
                e.printStackTrace();
                errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
            }
            // Any caught exception sets errorMsg (the connection failure text when it has no
            // message), so the success branch always has a response.
            if (errorMsg != null) {
                Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
                msg.obj = errorMsg;
                mHandler.sendMessage(msg);
            } else {
                Message msg = mHandler.obtainMessage(MSG_GET_CODE_SUCCESS);
                // res.message may be null; the handler then skips the toast but still starts the
                // countdown.
                msg.obj = res.message;
                mHandler.sendMessage(msg);
             }   
            };
        }.start();
        
    }
    
    
    
    
    
    /**
     * Hides the keyboard, then checks in this order: passwords match, number, code and both
     * passwords non-empty, then number format. Only the first failed check is toasted. Example:
     * two empty password fields pass the match test and are caught by register_null_pwd; a
     * mismatch is reported even when the number is empty.
     */
    public void do_register() {
        hideSoftKeyboard();
        String number = mRegisterNumber.getText().toString().trim();
        String code = mRegisterCode.getText().toString().trim();
        String password = mRegisterPwd.getText().toString().trim();
        String aginPwd = mRegisterPwdV.getText().toString().trim(); 
        //check if you the password twice are the same.
        if(!password.equals(aginPwd)) {
            Toast.makeText(mContext, R.string.register_error_pwd, Toast.LENGTH_LONG).show();
            return;
        }
        
        if(number.equals("")) {
            Toast.makeText(mContext, R.string.register_null_phone, Toast.LENGTH_LONG).show();
        } else if (code.equals("")) {
            Toast.makeText(mContext, R.string.register_null_code, Toast.LENGTH_LONG).show();
        } else if (password.equals("") || aginPwd.equals("")) {
            Toast.makeText(mContext, R.string.register_null_pwd, Toast.LENGTH_LONG).show();
        } else if(!Config.isPhoneNumber(number)) {
            Toast.makeText(mContext, R.string.register_error_phone, Toast.LENGTH_LONG).show();
        } else {
            // The progress dialog is requested before the thread starts; MSG_END_REGISTER or
            // MSG_OCCUR_EXCEPTION later cancels it.
            mHandler.sendEmptyMessage(MSG_BEGIN_REGISTER);
            register(number,code,password);
        }
    }
    

    /**
     * register new user
     * @param mobile
     * @param code
     * @param pwd
     */
    public void register(final String mobile,final String code,final String pwd) {
        // Runs userRegister off the main thread and turns the outcome into exactly one handler
        // message, success or error.
        new Thread() {
            public void run() {
                String errorMsg = null;
                RegisterResponse res = null;
                try {
                    res = CXTXServer.getInstance().userRegister(mobile, code, pwd);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                } catch (CXTXNetException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
                }
                // Any caught exception counts as failure, same as in do_get_code.
                if (errorMsg != null) {
                    Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION);
                    msg.obj = errorMsg;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_END_REGISTER);
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                }
            };
        }.start();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it does not outlive the window. Clearing the
        // field means a later MSG_BEGIN_REGISTER would build a new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    

    /**
     * Called at the start of do_register. HIDE_NOT_ALWAYS leaves a keyboard that the user opened
     * explicitly still showing.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus() returns null when no view has focus; then no keyboard is up.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


}
