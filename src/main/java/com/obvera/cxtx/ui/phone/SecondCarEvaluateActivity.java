/*
 * Collects a second-hand car's brand, model, transmission, registration month, displacement, color
 * and contact details, then submits them to the server on a background thread. At creation it
 * shows a progress dialog, starts a brand-data check on another thread and makes sure a user is
 * logged in, launching a login screen for a result if not. Worker threads never touch views; they
 * post message codes to mHandler, which shows or hides two lazily created progress dialogs and
 * toasts the outcome. The brand comes back through onActivityResult, while model, transmission and
 * date come from dialogs whose callbacks write into the TextViews that submitEvaluate later
 * validates.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.CarBrand;
import com.obvera.cxtx.unit.CarBrandInfoUpdate;
import com.obvera.cxtx.unit.SucceedResponse;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class SecondCarEvaluateActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * Message codes handled by mHandler; the verify group drives the brand-check dialog and the
	 * submit group drives the submission dialog and its result toast.
	 */
	private static final int MSG_SHOW_VERIFY_VERSION_DIALOG = 341;
	private static final int MSG_HIDE_VERIFY_VERSION_DIALOG = 342;
	private static final int MSG_VERIFY_VERSION_SUCCESS = 343;
	private static final int MSG_VERIFY_VERSION_FAILED = 344;
	private static final int MSG_SHOW_SUBMIT_DIALOG = 345;
	private static final int MSG_HIDE_SUBMIT_DIALOG = 346;
	private static final int MSG_SUBMIT_SUCCESS = 347;
	private static final int MSG_SUBMIT_FAILED = 348;

	/**
	 * Request codes that onActivityResult uses to tell the brand picker's result from the login
	 * screen's.
	 */
	private static final int REQUEST_CODE_BRAND = 3410;
	private static final int REQUEST_CODE_LOGIN = 3411;

	/**
	 * Each is created on its first show message and reused after that; worker threads read
	 * isCancelled on them to drop a result the user abandoned.
	 */
	private MyProgressDialog mVerifyBrandVersionDialog;
	private MyProgressDialog mSubmitEvaluateDialog;

	/**
	 * Written by the brand-check thread and read by mHandler when the success message arrives.
	 */
	private CarBrandInfoUpdate mBrandUpdateInfo;
	private UserInfo mUserInfo;
	
	/**
	 * Code returned by the brand picker and sent with the submission; it stays null until a brand
	 * is picked.
	 */
	private String mSelectedBrandCode;
	/**
	 * Reloaded each time the transmission dialog opens; submitEvaluate maps the chosen label back
	 * to its index in this array.
	 */
	private String[] mTransimissionArray;
	private Button mConfirmBtn;
	private Button mBackBtn;
	private TextView mBrandComment;
	private TextView mCarClass;
	private TextView mTransmission;
	private TextView mSettledTime;
	private EditText mDisplacement;
	private EditText mColor;
	private EditText mContactMethod;
	private RelativeLayout mBrandLayout;
	private RelativeLayout mBrandTypeLayout;
	private RelativeLayout mTransmissionLayout;
	private RelativeLayout mSettledTimeLayout;

	/**
	 * Created while the activity is constructed on the main thread, so messages posted by worker
	 * threads are handled here, where view and dialog work is allowed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_VERIFY_VERSION_DIALOG:
				// The null check covers a hide message that arrives when no dialog was ever
				// created.
				if (mVerifyBrandVersionDialog != null) {
					mVerifyBrandVersionDialog.hide();
				}
				break;

			case MSG_SHOW_VERIFY_VERSION_DIALOG: {
				if (mVerifyBrandVersionDialog == null) {
					mVerifyBrandVersionDialog = new MyProgressDialog(
							SecondCarEvaluateActivity.this);
					mVerifyBrandVersionDialog
							.setMessage(getString(R.string.checking_brand_update));
				}
				mVerifyBrandVersionDialog.show();
				break;
			}

			// Shows the url field of the fetched update info; if the fetch returned null, nothing
			// is shown.
			case MSG_VERIFY_VERSION_SUCCESS: {
				if (mBrandUpdateInfo != null) {
					Toast.makeText(getApplicationContext(),
							mBrandUpdateInfo.url, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case MSG_VERIFY_VERSION_FAILED: {
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_LONG).show();
				break;
			}
			case MSG_SHOW_SUBMIT_DIALOG:
				if (mSubmitEvaluateDialog == null) {
					mSubmitEvaluateDialog = new MyProgressDialog(
							SecondCarEvaluateActivity.this);
					mSubmitEvaluateDialog.setMessage(getString(R.string.submitting));
				}
				mSubmitEvaluateDialog.show();
				break;
			case MSG_HIDE_SUBMIT_DIALOG:
				if (mSubmitEvaluateDialog != null) {
					mSubmitEvaluateDialog.hide();
				}
				break;
			case MSG_SUBMIT_SUCCESS:
				String info = (String) msg.obj;
				Toast.makeText(getApplicationContext(),
						info, Toast.LENGTH_LONG).show();
				// The screen closes only after a successful submission; a failure leaves the form
				// filled so the user can try again.
				finish();
				break;
			case MSG_SUBMIT_FAILED:
				String submitError = (String) msg.obj;
				Toast.makeText(getApplicationContext(),
						submitError, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_secondcar_evaluate);

		mBrandComment = (TextView) findViewById(R.id.brand_comment);
		mCarClass = (TextView) findViewById(R.id.car_class);
		mTransmission = (TextView) findViewById(R.id.transmission);
		mSettledTime = (TextView) findViewById(R.id.settled_time);
		 
		mDisplacement = (EditText) findViewById(R.id.displacement);
		mColor = (EditText) findViewById(R.id.color);
		mContactMethod = (EditText) findViewById(R.id.contact_method);

		mConfirmBtn = (Button) findViewById(R.id.confirm_recorder);
		mConfirmBtn.setOnClickListener(this);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mBrandLayout = (RelativeLayout) findViewById(R.id.brand_layout);
		mBrandLayout.setOnClickListener(this);

		mBrandTypeLayout = (RelativeLayout) findViewById(R.id.brand_type_layout);
		mTransmissionLayout = (RelativeLayout) findViewById(R.id.transmission_layout);
		mSettledTimeLayout = (RelativeLayout) findViewById(R.id.settled_time_layout);

		mBrandTypeLayout.setOnClickListener(this);
		mTransmissionLayout.setOnClickListener(this);
		mSettledTimeLayout.setOnClickListener(this);

		// The show message is queued before the thread starts, so the thread's later hide message
		// is handled after it and the dialog cannot be left showing.
		mHandler.sendEmptyMessage(MSG_SHOW_VERIFY_VERSION_DIALOG);
		verifyBrandUpdate();
		// The result is ignored here; if no user is logged in, the login screen opens and a
		// cancelled login finishes this activity.
		verifyLogin();
	}

	/**
	 * Returns true when a current user exists; otherwise it starts the login screen and returns
	 * false, and mUserInfo is refreshed later in onActivityResult.
	 */
	private boolean verifyLogin() {
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		if (mUserInfo == null) {
			Intent login = new Intent(
					SecondCarEvaluateActivity.this,
					LoginActivity.class);
			startActivityForResult(login, REQUEST_CODE_LOGIN);
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Dismissing rather than hiding releases the dialog windows tied to this activity before
		// it goes away.
		if (mVerifyBrandVersionDialog != null) {
			mVerifyBrandVersionDialog.dismiss();
		}
		if (mSubmitEvaluateDialog != null) {
			mSubmitEvaluateDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn: {
			finish();
			break;
		}
		case R.id.confirm_recorder:{
			
			// The if has no braces, so it guards only the submitEvaluate call, which runs only
			// when a user is logged in.
			if (verifyLogin())
				
			submitEvaluate();
			
			break;
		}

		case R.id.brand_layout: {
			Intent intent = new Intent(SecondCarEvaluateActivity.this,
					ChooseCarBrandActivity.class);
			startActivityForResult(intent, REQUEST_CODE_BRAND);
		}
			break;
		case R.id.brand_type_layout:
			showBrandTypeDialog();

			break;
		case R.id.transmission_layout:
			showTransimissionDialog();

			break;
		case R.id.settled_time_layout:
			showDialog();
			break;
			
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A brand pick that is not OK keeps the earlier choice, but a login that is not OK
		// finishes the activity, since submission needs a user.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_BRAND: {
				if (data != null) {
					// The code is stored even when the brand name is missing; the label changes
					// only when a name is returned.
					mSelectedBrandCode = data.getStringExtra("code");
					String brand = data.getStringExtra("brand");
					if (brand != null) {
						mBrandComment.setText(brand);
					}
				}
			}
				break;
			case REQUEST_CODE_LOGIN:
				mUserInfo = CXTXServer.getInstance().getCurrentUser();
				break;
			}
		} else {
			if (requestCode == REQUEST_CODE_LOGIN) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists the models of the brand currently shown, looked up in CarBrand; a pick writes the
	 * model into mCarClass. A blank label and the R.string.empty placeholder both count as no
	 * brand.
	 */
	private void showBrandTypeDialog() {
		String brandName = mBrandComment.getText().toString().trim();
		if (brandName.equals("") || brandName.equals(getString(R.string.empty))) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.pls_choose_car_brand),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (CarBrand.getInstance().containBrand(brandName)) {

			final List<String> brandTypeArray = CarBrand.getInstance()
					.getBrandTypeArray(brandName);
			// Copied into an array because setItems takes an array; the order matches the list
			// that the click listener indexes.
			String[] typeNames = new String[brandTypeArray.size()];
			for (int x = 0; x < brandTypeArray.size(); x++) {
				typeNames[x] = brandTypeArray.get(x);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("型号");

			builder.setItems(typeNames,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// brandTypeArray is final so the listener can index it by the chosen
							// position, and it holds the same order as typeNames.
							mCarClass.setText(brandTypeArray.get(which));
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.pls_choose_car_brand),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showTransimissionDialog() {
		// Loading the array here keeps mTransimissionArray the same as the items the user picks
		// from, which submitEvaluate relies on.
		mTransimissionArray = getResources().getStringArray(R.array.transmissionArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.coupon_download_count);
		builder.setItems(mTransimissionArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTransmission.setText(mTransimissionArray[which]);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Opens a date picker starting at today's date, with this activity receiving the chosen date
	 * through onDateSet.
	 */
	void showDialog() {

		Calendar cal = Calendar.getInstance();		
		Dialog d = new DatePickerDialog(this, 
				this, 
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH));

		
		// The cast holds because d was just created as a DatePickerDialog.
		setDateRange((DatePickerDialog) d);
		
		 
		d.show();
	}
  
	/**
	 * 计算日期控件的有效范围边界（未应用到控件上）
	 * @param date 日期对话框
	 */
	private void setDateRange(DatePickerDialog date) {
		if (null==date) return ;
		
		// Time.set takes second, minute, hour, day, zero-based month and year, so the bounds are
		// 00:00:00 on 1 January 1970 and 23:59:59 on 31 December 2037.
		Time t_min = new Time();
		Time t_max = new Time();
		
		// always 00:00 
		t_min.set(0, 0, 0, 1, 0, 1970);
		// always 23:59:59
		
		t_max.set(59, 59, 23, 31, 11, 2037);
 
		// Adding 999 ms moves the upper bound to the last millisecond of its day.
		long max_time = t_max.toMillis(false) + 999;
		long min_time = t_min.toMillis(false) ;

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the year and month are kept; DatePicker months are zero based, so month index 2 is
		// written as 3, with no zero padding.
		String date = String.format("%s-%s", String.valueOf(year), String.valueOf(monthOfYear+1));
		mSettledTime.setText(date);
	}

	/**
	 * Checks the fields in form order, toasting the first missing one and returning; only when all
	 * pass does it show the submit dialog and start the network call. Picked fields also reject
	 * the R.string.empty placeholder, while typed fields reject only blank text.
	 */
	private void submitEvaluate() {
		String empty = getString(R.string.empty); 
		// brand
		String brandName = mBrandComment.getText().toString().trim();
		if (brandName.equals("") || brandName.equals(empty)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_choose_brand), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// model
		String model = mCarClass.getText().toString().trim();
		if (model.equals("") || model.equals(empty)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_choose_car_type),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// switch type
		int switchType = 0;
		String switchStr = mTransmission.getText().toString().trim();
		if (switchStr.equals("") || switchStr.equals(empty)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_choose_transmission),
					Toast.LENGTH_LONG).show();
			return ;
		} else {

			// switchType becomes the 1-based position of the chosen label, so the second entry
			// gives 2; it stays 0 if no entry matches.
			for(int x = 0; x < mTransimissionArray.length; x++) {
				if(switchStr.equals(mTransimissionArray[x])){
					switchType = x + 1;
				}
			}
		}
		
		// switch time
		String switchTime = mSettledTime.getText().toString().trim();
		if (switchTime.equals("") || switchTime.equals(empty)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_choose_settledTime),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// oil displacement
		String cc = mDisplacement.getText().toString().trim();
		if (cc.equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_fill_output_volume),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// color
		String color = mColor.getText().toString().trim();
		if (color.equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_fill_color),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// contact
		String contactMethod = mContactMethod.getText().toString().trim();
		if (contactMethod.equals("")) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.contact_method_empty), 
					Toast.LENGTH_LONG).show();
 
			return;
		}
		
		// Read again from the same view as brandName, so it carries the same trimmed text.
		String brand = mBrandComment.getText().toString().trim();
		
		// Queued before the worker thread starts, so the thread's hide message is always handled
		// after this show.
		mHandler.sendEmptyMessage(MSG_SHOW_SUBMIT_DIALOG);
		
		submitEvaluate(mSelectedBrandCode, brand, model, switchType, switchTime, cc, color, contactMethod);
	}
	
	/**
	 * Runs the server call on a new thread; the outcome reaches the UI only through messages to
	 * mHandler.
	 */
	private void submitEvaluate(final String brandCode, final String brand, final String model, 
			final int switchType, final String switchTime, final String cc, final String color, 
			final String contactMethodName) {
		new Thread() {
			public void run() {
				String errorMsg = null;
				SucceedResponse resp = null;
				try {
					resp = CXTXServer
							.getInstance()
							.submitSecondHandCarInfo(brandCode, brand, model, cc, switchType, 
									switchTime, color, contactMethodName, mUserInfo.basic_info.uid);
					// If the user cancelled the dialog while the call was running, the thread
					// returns without posting anything, so no toast appears and the screen stays
					// open.
					if (mSubmitEvaluateDialog != null
							&& mSubmitEvaluateDialog.isCancelled())
						return;
				} catch (IOException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				// The hide message is posted before the result, so the dialog is gone before the
				// toast shows or the activity finishes.
				mHandler.sendEmptyMessage(MSG_HIDE_SUBMIT_DIALOG);
				// A null response with no exception counts as a failure, and then the failure
				// toast gets a null text.
				if (errorMsg == null && resp != null) { 
					Message msg = mHandler.obtainMessage(MSG_SUBMIT_SUCCESS, resp.message);
					msg.sendToTarget();
 
					
				} else {
					Message msg = mHandler.obtainMessage(MSG_SUBMIT_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}

		}.start();
	}

	/**
	 * Fetches brand and model data with argument 2 on a new thread, stores it in mBrandUpdateInfo
	 * and reports the result through mHandler like the submit thread does.
	 */
	private void verifyBrandUpdate() {
		new Thread() {
			public void run() {
				String errorMsg = null;
				try {
					mBrandUpdateInfo = CXTXServer.getInstance()
							.getCarBrandAndTypeInfo(2);
					if (mVerifyBrandVersionDialog != null
							&& mVerifyBrandVersionDialog.isCancelled())
						return;
				} catch (IOException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (CXTXNetException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				} catch (JSONException e) {
					errorMsg = e.getMessage();
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_HIDE_VERIFY_VERSION_DIALOG);

				// Success is reported even when the fetch returned null; in that case the handler
				// shows nothing.
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_VERIFY_VERSION_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_VERIFY_VERSION_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

}
