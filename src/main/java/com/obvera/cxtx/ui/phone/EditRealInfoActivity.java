/*
 * Shows a form for editing a user's identity details (name, ID number, address and nationality),
 * filled in from a RealInfo passed in the launching Intent, and sends the edited values to the
 * server. Confirm checks each field in turn, queues MSG_BEGIN_UPDATE to show a progress dialog,
 * then update() calls CXTXServer on a background thread. That thread reports back through
 * mHandler, so the dialog, toasts and result handling all run on the main thread. A zero response
 * code returns RESULT_OK with the uid and closes the screen. A server rejection or exception shows
 * a toast and leaves the form open for another try.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.NationParse;
import com.obvera.cxtx.unit.RealInfo;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class EditRealInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditRealInfoActivity";
	private static final int MSG_BEGIN_UPDATE = 13;
	private static final int MSG_END_UPDATE = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private static final int MSG_GET_CODE_SUCCESS = 16;
	private Button mBackBtn;
	private EditText mName;
	private EditText mID;
	private EditText mAdd;
	private Button mConfirmBtn;
	private MyProgressDialog mProgressDialog;
	private RelativeLayout mCountryCon;
	private RealInfo mRealInfo;

	private String mUid;
	public List<NationParse.Nation> mNationList;
	/**
	 * Parallel to mCountryCodeArray: index i holds the display name and the code of the same entry
	 * in mNationList, so one dialog index selects both.
	 */
	public String[] mCountryNameArray;
	public String[] mCountryCodeArray;
	private TextView mCountryComment;
	/**
	 * Nationality code sent to the server; starts as the passed RealInfo's nationality and is
	 * replaced only by a choice in the country dialog.
	 */
	public String mCountryCode;
	private Context mContext;

	/**
	 * Created in a field initializer, so it is bound to the main thread that builds the activity;
	 * the worker thread posts here instead of touching views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BEGIN_UPDATE:
				// The dialog is built once and reused, because the other cases only hide it;
				// onDestroy is what finally dismisses it.
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(EditRealInfoActivity.this);
					mProgressDialog.setMessage(getString(R.string.edit_updating));
				}
				mProgressDialog.show();
				break;
			case MSG_END_UPDATE:
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}

				// The caller gets the uid back so it can reload the profile. A non-zero code in the
				// SucceedResponse is the server's rejection: its message is shown, the form stays.
				SucceedResponse res = (SucceedResponse) msg.obj;
				if (res.code != 0) {
					Toast.makeText(EditRealInfoActivity.this, res.message, Toast.LENGTH_LONG).show();
					break;
				}
				Intent i = new Intent();
				i.putExtra("uid", mUid);
				setResult(RESULT_OK, i);
				EditRealInfoActivity.this.finish();
				break;
			case MSG_GET_CODE_SUCCESS:
				String codeText = (String) msg.obj;
				if (codeText != null) {
					Toast.makeText(EditRealInfoActivity.this, codeText,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Reached only when the worker caught an exception; the dialog is hidden and the form
			// keeps its values so the user can retry.
			case MSG_OCCUR_EXCEPTION:
				String causeText = (String) msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}

				if (causeText != null) {
					Toast.makeText(EditRealInfoActivity.this, causeText,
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
		setContentView(R.layout.activity_editrealinfo);
		mContext = this.getApplicationContext();
		// Without a RealInfo extra the activity is finishing, but finish() only schedules that, so
		// the rest of onCreate still runs and leaves the fields empty.
		mRealInfo = (RealInfo) getIntent().getSerializableExtra("realInfo");
		if (mRealInfo != null) {

			mCountryCode = mRealInfo.nationality;

		} else {
			EditRealInfoActivity.this.finish();
			Toast.makeText(getApplicationContext(), "请重新获取用户信息！", Toast.LENGTH_LONG).show();
		}
		mNationList = NationParse.getInstance().getList();
		// When the list is null or empty both arrays stay null.
		if (mNationList != null && mNationList.size() > 0) {
			mCountryNameArray = new String[mNationList.size()];
			mCountryCodeArray = new String[mNationList.size()];

			// Copies each Nation into the two arrays at the same index; for example, entry 2's
			// countryName and code both land at index 2.
			for (int i = 0; i < mNationList.size(); ++i) {
				mCountryNameArray[i] = mNationList.get(i).countryName;
				mCountryCodeArray[i] = mNationList.get(i).code;
			}
		}
		initView();
	}

	public void initView() {
		// The same uid is sent with the update and handed back in the result Intent.
		mUid = getIntent().getStringExtra("uid");
		mBackBtn = (Button) findViewById(R.id.edit_real_back);
		mBackBtn.setOnClickListener(this);
		mCountryCon = (RelativeLayout) findViewById(R.id.edit_realinfo_country_con);
		mCountryCon.setOnClickListener(this);
		mName = (EditText) findViewById(R.id.edit_real_info_id_name);
		mID = (EditText) findViewById(R.id.edit_real_info_id_id);
		mAdd = (EditText) findViewById(R.id.edit_real_info_id_add);
		mCountryComment = (TextView) findViewById(R.id.country_comment);
		mConfirmBtn = (Button) findViewById(R.id.edit_real_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
		if (mRealInfo != null) {
			// Shows the stored nationality name while mCountryCode holds its code; the two change
			// together only through the country dialog.
			mCountryComment.setText(mRealInfo.nationlity_name);
			mName.setText(mRealInfo.name);
			mID.setText(mRealInfo.id_number);

			mAdd.setText(mRealInfo.address);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_real_back:
			EditRealInfoActivity.this.finish();
			break;
		case R.id.edit_realinfo_country_con:
			showCountryDialog();
			break;
		case R.id.edit_real_confirm_btn:
			do_update();
			break;
		default:
			break;
		}
	}
	private void showCountryDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.country_choose)
		.setItems(mCountryNameArray,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The bounds check keeps mCountryComment and mCountryCode from being set from an
				// index outside the arrays.
				if (which>=0 && which<mCountryNameArray.length) {
					mCountryComment.setText(mCountryNameArray[which]);
					mCountryCode = mCountryCodeArray[which];
				}
			}
		}).setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * Checks country, name, ID and address in that order, and the first empty one stops with its
	 * own toast; trimming makes a value of "  " count as empty, so no request is sent.
	 */
	public void do_update() {
		hideSoftKeyboard();
		String country_name = mCountryComment.getText().toString().trim();
 
		if (country_name == null || country_name.equals("")) {
			Toast.makeText(this, R.string.edit_realinfo_null_country,
					Toast.LENGTH_LONG).show();
			return;
		}
		String name = mName.getText().toString().trim();
		if (name == null || name.equals("")) {
			Toast.makeText(this, R.string.edit_realinfo_null_name,
					Toast.LENGTH_LONG).show();
			return;
		}
		String id = mID.getText().toString().trim();
		if (id == null || id.equals("")) {
			Toast.makeText(this, R.string.edit_realinfo_null_id,
					Toast.LENGTH_LONG).show();
			return;
		}
		String address = mAdd.getText().toString().trim();
		if (address == null || address.equals("")) {
			Toast.makeText(this, R.string.edit_realinfo_null_address,
					Toast.LENGTH_LONG).show();
			return;
		}
		// The message is queued, so the dialog appears on a later pass of the main loop while the
		// request thread may already be running.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		// id_type is always 0 from this form; the nationality name is the trimmed text on screen,
		// and the code is mCountryCode.
		update(mUid,name, mCountryCode, country_name, 0, id, address);
	}

	public void update(final String uid,final String name,final String nationality,final 
			String nationality_name,final int id_type,final  String id_number,final  String address) {
		new Thread() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				String errorMsg = null;
				SucceedResponse res = null;
				try {
					res = CXTXServer.getInstance().updateRealInfoById(uid,name, nationality, 
							nationality_name, id_type, id_number, address);
					// If the progress dialog reports itself cancelled once the call returns, the
					// thread exits without posting, so no result or error is handled.
					if (mProgressDialog !=null && mProgressDialog.isCancelled()) {
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					// An exception without a message gets the fixed connection failure text, which
					// keeps errorMsg non-null on every caught failure.
					errorMsg = e1.getMessage() != null ? e1.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e2) {
					e2.printStackTrace();
					errorMsg = e2.getMessage() != null ? e2.getMessage() : "服务器连接失败！";
				} catch (JSONException e3) {
					e3.printStackTrace();
					errorMsg = e3.getMessage() != null ? e3.getMessage() : "服务器连接失败！";
				}

				// Each caught exception sets errorMsg from getMessage(), or the connection failure
				// text when that is null, so only a call that returned is treated as finished.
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

	@Override
	protected void onDestroy() {
		// Dismisses the dialog that earlier cases only hid and drops the reference, so it does not
		// outlive the activity's window.
		super.onDestroy();
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	/**
	 * Hides the keyboard only when some view has focus and is attached to a window; otherwise
	 * there is no token to pass.
	 */
	public void hideSoftKeyboard() {    
		if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {    
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}    
	}
}
