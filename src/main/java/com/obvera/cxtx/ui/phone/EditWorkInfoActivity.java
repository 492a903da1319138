/*
 * Shows a form for editing the user's work area and yearly family income, filled in from a
 * WorkFamily passed in the launching Intent. The income is picked from a fixed list in
 * R.array.incomes, and the text shown on screen is exactly what is sent, since no separate code is
 * kept. Confirm checks both fields, queues MSG_BEGIN_UPDATE for the progress dialog, and update()
 * calls CXTXServer on a background thread. That thread reports through mHandler on the main
 * thread. A zero response code returns RESULT_OK with the uid and finishes; otherwise a toast is
 * shown and the form stays open.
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
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.unit.WorkFamily;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class EditWorkInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditWorkInfoActivity";
	private static final int MSG_BEGIN_UPDATE = 13;
	private static final int MSG_END_UPDATE = 14;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private static final int MSG_GET_CODE_SUCCESS = 16;
	private Button mBackBtn;
	private EditText mArea;
	private Button mConfirmBtn;
	private MyProgressDialog mProgressDialog;
	private RelativeLayout mIncomeCon;
	private WorkFamily mFamilyInfo;
	private String mUid;
	private Context mContext;
	/**
	 * Income labels shown in the dialog; a chosen label goes straight into mIncomeComment and from
	 * there to the server.
	 */
	private String[] mIncomeItems;
	private TextView mIncomeComment;

	/**
	 * Bound to the main thread at construction, so the worker thread's results are handled where
	 * views may be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BEGIN_UPDATE:
				// The dialog is made once and only hidden afterwards, so later attempts reuse it
				// until onDestroy dismisses it.
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(EditWorkInfoActivity.this);
					mProgressDialog.setMessage(getString(R.string.edit_updating));
				}
				mProgressDialog.show();
				break;
			case MSG_END_UPDATE:
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}

				// A non-zero code is the server's rejection: its message is shown, the form stays.
				SucceedResponse res = (SucceedResponse) msg.obj;
				if (res.code != 0) {
					Toast.makeText(EditWorkInfoActivity.this, res.message, Toast.LENGTH_LONG).show();
					break;
				}
				Intent i = new Intent();
				i.putExtra("uid", mUid);
				setResult(RESULT_OK, i);
				EditWorkInfoActivity.this.finish();
				break;
			case MSG_GET_CODE_SUCCESS:
				String codeText = (String) msg.obj;
				if (codeText != null) {
					Toast.makeText(EditWorkInfoActivity.this, codeText,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Only posted after a caught exception; the dialog is hidden and the entered values
			// stay for a retry.
			case MSG_OCCUR_EXCEPTION:
				String causeText = (String) msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.hide();
				}

				if (causeText != null) {
					Toast.makeText(EditWorkInfoActivity.this, causeText,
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
		setContentView(R.layout.activity_editwork);
		mContext = this.getApplicationContext();
		// A missing "family" extra leaves mFamilyInfo null, and initView then leaves both fields
		// empty.
		mFamilyInfo = (WorkFamily) getIntent().getSerializableExtra("family");
		initView();
	}

	public void initView() {
		// Loaded before the views so the dialog always has the full list, whatever income was
		// stored before.
		mIncomeItems = getResources().getStringArray(R.array.incomes);
		// The uid is sent with the update and returned in the result Intent for the caller.
		mUid = getIntent().getStringExtra("uid");
		mBackBtn = (Button) findViewById(R.id.edit_work_back);
		mBackBtn.setOnClickListener(this);
		mIncomeCon = (RelativeLayout) findViewById(R.id.edit_work_income_con);
		mIncomeCon.setOnClickListener(this);
		mArea = (EditText) findViewById(R.id.edit_work_area_et);
		mIncomeComment = (TextView) findViewById(R.id.income_comment);
		mConfirmBtn = (Button) findViewById(R.id.edit_work_confirm_btn);
		mConfirmBtn.setOnClickListener(this);
		if (mFamilyInfo != null) {
			mArea.setText(mFamilyInfo.work_area);
			// The stored income string is shown as-is, even if it matches no entry in mIncomeItems.
			mIncomeComment.setText(mFamilyInfo.family_annual_income);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_work_back:
			EditWorkInfoActivity.this.finish();
			break;
		case R.id.edit_work_income_con:
			showIncomeDialog();
			break;
		case R.id.edit_work_confirm_btn:
			do_update();
			break;
		default:
			break;
		}
	}

	/**
	 * The area is checked first, then the income; the first empty value shows its toast and stops.
	 * Trimming makes whitespace-only input count as empty.
	 */
	public void do_update() {
		hideSoftKeyboard();
		String area = mArea.getText().toString().trim();
		if (area == null || area.equals("")) {
			Toast.makeText(this, R.string.edit_work_null_area,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Income comes from the text view, so the server gets the chosen label or, if nothing was
		// picked, the stored string shown at start.
		String income = mIncomeComment.getText().toString().trim();
		if (income == null || income.equals("")) {
			Toast.makeText(this, R.string.edit_work_null_income,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Queued rather than run at once, so the dialog appears on a later main-loop pass while
		// the request is already under way.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		update(mUid,area, income);
	}

	public void update(final String uid,final String work_area,final String family_annual_income) {
		new Thread() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				String errorMsg = null;
				SucceedResponse res = null;
				try {
					res = CXTXServer.getInstance().updateWorkInfoById(uid,work_area, family_annual_income);
					// A progress dialog that reports itself cancelled makes the thread return
					// without posting, so neither the result nor an error is handled.
					if (mProgressDialog !=null && mProgressDialog.isCancelled()) {
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					// getMessage() may be null; the fixed text keeps errorMsg non-null so the
					// error branch below is taken.
					errorMsg = e1.getMessage() != null ? e1.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e2) {
					e2.printStackTrace();
					errorMsg = e2.getMessage() != null ? e2.getMessage() : "服务器连接失败！";
				} catch (JSONException e3) {
					e3.printStackTrace();
					errorMsg = e3.getMessage() != null ? e3.getMessage() : "服务器连接失败！";
				}

				// An exception without a message is reported with the connection failure text.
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
		super.onDestroy();
		// Dismisses the dialog that was only hidden before and clears the reference so it does not
		// outlive the activity.
		if (mProgressDialog!=null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	private void showIncomeDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.edit_work_family_incom)
		.setItems(mIncomeItems,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The bounds check keeps mIncomeComment from being set from an index outside
				// mIncomeItems.
				if (which>=0 && which<mIncomeItems.length) {
					mIncomeComment.setText(mIncomeItems[which]);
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
	 * Hides the keyboard only when a focused view with a window token exists.
	 */
	public void hideSoftKeyboard() {    
		if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {    
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);    
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}    
	}
}
