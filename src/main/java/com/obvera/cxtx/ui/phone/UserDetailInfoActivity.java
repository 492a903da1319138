/*
 * Downloads one user's details on a background thread and shows them, with the worker and the
 * screen talking only through mHandler's message codes. getUserDetailInfo queues a show-dialog
 * message, then the thread calls CXTXServer, stores the result in mUserInfo and posts hide
 * followed by success or failure. The handler runs on the main thread, so it fills the views or
 * toasts the error there. onCreate needs the string array and the views in place before the first
 * download starts, because the success path reads both.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.AutoInfo;
import com.obvera.cxtx.unit.BasicInfo;
import com.obvera.cxtx.unit.RealInfo;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.unit.WorkFamily;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * 会员详细信息界面
 * Loads the user named by the "uid" extra and shows the basic, car, work/family and real-name
 * info. Each row opens its edit screen for a result; an edit that returns RESULT_OK reloads the
 * user and makes this screen return RESULT_OK, so the member centre reloads too.
 */
public class UserDetailInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * The request codes only tell the edit screens apart when they are started; onActivityResult
	 * never checks them, so a RESULT_OK from any of them triggers the same reload.
	 */
	private static final int REQUEST_EDIT_BASIC = 1;
	private static final int REQUEST_EDIT_CAR = 2;
	private static final int REQUEST_EDIT_PHONE = 3;
	private static final int REQUEST_EDIT_REAL = 4;
	private static final int REQUEST_EDIT_WORK = 5;

	/**
	 * The download thread posts these in a fixed order: show first (from the caller), then hide,
	 * then exactly one of success or failure.
	 */
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_FAILED = 4;

	private Button mBackBtn;
	private LinearLayout mContainerTotal;
	private ImageView mPhoto;
	// 手机号
	private RelativeLayout mPhoneCon;
	private TextView mPhone;
	// 基本信息
	private LinearLayout mBasicCon;
	private TextView mNick;
	private ImageView mSex;
	private TextView mEmail;
	private TextView mBirthday;
	private TextView mHobby;
	// 爱车信息
	private LinearLayout mCarCon;
	private TextView mCarNum;
	private TextView mCarBrand;
	private TextView mCarType;
	private TextView mCarCc;
	private TextView mCarTransmission;
	private TextView mCarColor;
	private TextView mCarSwitchTime;
	// 工作家庭信息
	private LinearLayout mWorkCon;
	private TextView mWorkArea;
	private TextView mWorkIncome;
	// 实名信息
	private LinearLayout mRealCon;
	private TextView mRealName;
	private TextView mRealId;
	private TextView mRealAddress;

	/**
	 * Made on the first show message and reused by later reloads through hide and show; onDestroy
	 * dismisses it.
	 */
	private MyProgressDialog mDownloadDialog;
	/**
	 * Written by the download thread and read on the main thread by showUserInfo and onClick; it
	 * stays null until the first download succeeds.
	 */
	private UserInfo mUserInfo;
	/**
	 * Taken from the launching intent and passed unchanged to the server call, to every edit
	 * screen and back in this screen's result.
	 */
	private String mUid;
	/**
	 * Indexed by the car's transmission code minus one in showUserInfo.
	 */
	private String[] mTransmissionItems;

	/**
	 * A field initializer with no looper binds to the looper of the thread that builds the
	 * activity, which is the main thread, so handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				// Built lazily, so a screen whose download never starts creates no dialog.
				if (mDownloadDialog == null) {
					mDownloadDialog = new MyProgressDialog(UserDetailInfoActivity.this);
					mDownloadDialog.setMessage(getString(R.string.downloading_user_detail_info));
				}
				mDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mDownloadDialog != null) {
					// hide keeps the dialog object so the next reload can show it again without
					// rebuilding it.
					mDownloadDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_SUCCESS:
				// The views are filled before the container is made visible, so the user never
				// sees stale or empty fields appear in it.
				showUserInfo();
				mContainerTotal.setVisibility(View.VISIBLE);
				break;
			case MSG_DOWNLOAD_FAILED:
				// obj carries the exception's message, set by the download thread.
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userdetailinfo);
		// The uid may be null if the extra is absent; it is passed on as is.
		mUid = getIntent().getStringExtra("uid");
		// Loaded before the first download so showUserInfo can map transmission codes to text.
		mTransmissionItems = getResources().getStringArray(R.array.transmissionArray);
		initView();
		// Must come after initView: the success message fills the views that initView looks up.
		getUserDetailInfo();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here removes the dialog's window along with the activity.
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
			mDownloadDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Looks up every view and routes the back button and the five section rows to onClick, which
	 * tells them apart by view id.
	 */
	public void initView() {
		mBackBtn = (Button) findViewById(R.id.userdetail_back);
		mBackBtn.setOnClickListener(this);
		mContainerTotal = (LinearLayout) findViewById(R.id.user_detail_total_container);
		mPhoto = (ImageView) findViewById(R.id.user_detail_id_photo);

		mPhoneCon = (RelativeLayout) findViewById(R.id.user_detail_id_phone_con);
		mPhoneCon.setOnClickListener(this);
		mPhone = (TextView) findViewById(R.id.user_detail_id_phone);

		mBasicCon = (LinearLayout) findViewById(R.id.user_detail_id_basic_detail_con);
		mBasicCon.setOnClickListener(this);
		mNick = (TextView) findViewById(R.id.user_detail_id_nick);
		mSex = (ImageView) findViewById(R.id.user_detail_id_sex);
		mEmail = (TextView) findViewById(R.id.user_detail_id_email);
		mBirthday = (TextView) findViewById(R.id.user_detail_id_birthday);
		mHobby = (TextView) findViewById(R.id.user_detail_id_nick_hobby);

		mCarCon = (LinearLayout) findViewById(R.id.user_detail_id_car_detail_con);
		mCarCon.setOnClickListener(this);
		mCarNum = (TextView) findViewById(R.id.user_detail_id_car_detail_num);
		mCarBrand = (TextView) findViewById(R.id.user_detail_id_car_detail_brand);
		mCarType = (TextView) findViewById(R.id.user_detail_id_car_detail_xinhao);
		mCarCc = (TextView) findViewById(R.id.user_detail_id_car_detail_pailiang);
		mCarTransmission = (TextView) findViewById(R.id.user_detail_id_car_detail_biansuqi);
		mCarColor = (TextView) findViewById(R.id.user_detail_id_car_detail_color);
		mCarSwitchTime = (TextView) findViewById(R.id.user_detail_id_car_detail_luohu);

		mWorkCon = (LinearLayout) findViewById(R.id.user_detail_id_work_farmi_con);
		mWorkCon.setOnClickListener(this);
		mWorkArea = (TextView) findViewById(R.id.user_detail_id_work_area);
		mWorkIncome = (TextView) findViewById(R.id.user_detail_id_work_incom);

		mRealCon = (LinearLayout) findViewById(R.id.user_detail_id_real_info_con);
		mRealCon.setOnClickListener(this);
		mRealName = (TextView) findViewById(R.id.user_detail_real_info_id_name);
		mRealId = (TextView) findViewById(R.id.user_detail_real_info_id_id);
		mRealAddress = (TextView) findViewById(R.id.user_detail_real_info_id_add);
	}

	// 显示用户信息
	private void showUserInfo() {
		// Relies on mUserInfo and its four sections all being set by a successful download.
		BasicInfo basic = mUserInfo.basic_info;
		// An empty or null photo path skips loading, leaving mPhoto with whatever it already
		// shows.
		if (basic.photo != null && !basic.photo.equals("")) {
			ImageLoader.mInstance.getBitmap(this, mPhoto,
					"http://app.server.example:8080/app/" + basic.photo);
		}
		mPhone.setText(basic.mobile);
		mNick.setText(basic.nick);
		// 1 is male and anything else female, as EditBasicInfoActivity reads it.
		mSex.setImageResource(basic.sex == 1 ? R.drawable.sex_male : R.drawable.sex_female);
		mEmail.setText(basic.email);
		mBirthday.setText(basic.birthday);
		mHobby.setText(basic.hobby);

		AutoInfo car = mUserInfo.auto_info;
		mCarNum.setText(car.lp_number);
		mCarBrand.setText(car.brand_name);
		mCarType.setText(car.type_name);
		mCarCc.setText(car.cc);
		// The stored transmission code is 1-based, as in EditCarInfoActivity.
		if (car.transmission - 1 >= 0 && car.transmission - 1 < mTransmissionItems.length) {
			mCarTransmission.setText(mTransmissionItems[car.transmission - 1]);
		} else {
			mCarTransmission.setText("");
		}
		mCarColor.setText(car.color);
		mCarSwitchTime.setText(car.switch_time);

		WorkFamily family = mUserInfo.workfamily;
		mWorkArea.setText(family.work_area);
		mWorkIncome.setText(family.family_annual_income);

		RealInfo real = mUserInfo.real_info;
		mRealName.setText(real.name);
		mRealId.setText(real.id_number);
		mRealAddress.setText(real.address);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each section row opens its editor with that section's current data and the uid, under
		// its own request code.
		switch (v.getId()) {
		case R.id.userdetail_back:
			finish();
			break;
		case R.id.user_detail_id_phone_con:
			intent = new Intent(this, EditPhoneActivity.class);
			intent.putExtra("uid", mUid);
			startActivityForResult(intent, REQUEST_EDIT_PHONE);
			break;
		case R.id.user_detail_id_basic_detail_con:
			intent = new Intent(this, EditBasicInfoActivity.class);
			// putExtra accepts the section object only because its class is Serializable or
			// Parcelable.
			intent.putExtra("basic_info", mUserInfo.basic_info);
			intent.putExtra("uid", mUid);
			startActivityForResult(intent, REQUEST_EDIT_BASIC);
			break;
		case R.id.user_detail_id_car_detail_con:
			intent = new Intent(this, EditCarInfoActivity.class);
			intent.putExtra("carInfo", mUserInfo.auto_info);
			intent.putExtra("uid", mUid);
			startActivityForResult(intent, REQUEST_EDIT_CAR);
			break;
		case R.id.user_detail_id_work_farmi_con:
			intent = new Intent(this, EditWorkInfoActivity.class);
			intent.putExtra("family", mUserInfo.workfamily);
			intent.putExtra("uid", mUid);
			startActivityForResult(intent, REQUEST_EDIT_WORK);
			break;
		case R.id.user_detail_id_real_info_con:
			intent = new Intent(this, EditRealInfoActivity.class);
			intent.putExtra("realInfo", mUserInfo.real_info);
			intent.putExtra("uid", mUid);
			startActivityForResult(intent, REQUEST_EDIT_REAL);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every edit screen returns RESULT_OK with the uid once the server took the change.
		if (resultCode == RESULT_OK) {
			// The result stays set until the screen finishes, so once any edit succeeds the caller
			// gets RESULT_OK even if later edits are cancelled.
			Intent i = new Intent();
			i.putExtra("uid", mUid);
			setResult(RESULT_OK, i);
			// Reloads so the rows show what the server now holds.
			getUserDetailInfo();
		}
	}

	// 下载用户信息
	private void getUserDetailInfo() {
		// Queued before the thread starts, so the handler processes show before the thread's hide
		// message.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// A blocking network call, which is why it runs off the main thread.
					UserInfo user = CXTXServer.getInstance().getUserDetailInfo(mUid);
					// When the user cancelled the dialog during the download, the result is
					// dropped and no message is posted, so the dialog is not hidden by this thread
					// and mUserInfo keeps its old value.
					if (mDownloadDialog != null && mDownloadDialog.isCancelled()) {
						return;
					}
					// Set before the success message is sent, so the handler reads the new data in
					// showUserInfo.
					mUserInfo = user;
				} catch (IOException e) {
					e.printStackTrace();
					// Each of the three failures becomes an error text; errorMsg is null only when
					// the download succeeded.
					errorMsg = e.getMessage();
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				// Hide goes first, so the dialog is gone before the fields fill or the toast
				// appears.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					// The error text rides in the message's obj for the failure case to show.
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
}
