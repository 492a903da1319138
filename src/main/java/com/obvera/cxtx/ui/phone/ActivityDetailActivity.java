/*
 * Shows the details of one activity item passed in the launching intent. onCreate binds the views,
 * shows a progress dialog and starts a background thread that fetches the detail from CXTXServer
 * for the current user. That thread reports back only through mHandler, whose messages run on the
 * main thread. There showUI fills the views, or a toast shows the error. mActivityDetail is
 * written by the worker and read by showUI, which is reached only after a successful fetch posts
 * MSG_END_UPDATE.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.ActivityDetail;
import com.obvera.cxtx.unit.ActivityInfo;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class ActivityDetailActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = ActivityDetailActivity.class
			.getSimpleName();

	private LinearLayout mContainer;

	private Button mBackBtn;

	private TextView mName;

	private TextView mDetail;

	private TextView mClub;

	private TextView mTime;

	private MyProgressDialog mProgressDialog;

	/**
	 * Message codes for mHandler; the switch below only needs them to be distinct.
	 */
	private static final int MSG_BEGIN_UPDATE = 14;
	private static final int MSG_END_UPDATE = 13;
	private static final int MSG_OCCUR_EXCEPTION = 15;
	private static final int MSG_HIDE_UPDATE_DIALOG = 16;

	private ActivityInfo mItem;

	private UserInfo mUserInfo;

	private ImageView mImage;

	private ActivityDetail mActivityDetail;
	private Context mContext;

	/**
	 * Created with the no-argument constructor during field initialization, so it is bound to the
	 * looper of the thread building the activity and runs every case on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case MSG_BEGIN_UPDATE:

				// The dialog is built once and reused; later cases hide rather than dismiss it, so
				// the same instance lives until onDestroy.
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(
							ActivityDetailActivity.this);
					mProgressDialog
							.setMessage(getString(R.string.downloading_activity_detail_info));
				}
				mProgressDialog.show();
				break;
			case MSG_END_UPDATE:
				if (mProgressDialog != null)
					mProgressDialog.hide();

				showUI();
				break;
			case MSG_OCCUR_EXCEPTION:
				String error = (String) msg.obj;
				if (mProgressDialog != null)
					mProgressDialog.hide();
				if (error != null)
					Toast.makeText(ActivityDetailActivity.this, error,
							Toast.LENGTH_LONG).show();
				break;
			case MSG_HIDE_UPDATE_DIALOG:
				if (mProgressDialog != null)
					mProgressDialog.hide();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_detail_info);

		mContext = getApplicationContext();

		initView();

		// Posted before the thread starts, so the begin message is queued ahead of any result
		// message the thread sends.
		mHandler.sendEmptyMessage(MSG_BEGIN_UPDATE);
		getActivityDetail();
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void initView() {
		mUserInfo = CXTXServer.getInstance().getCurrentUser();

		// Expects the caller to put a serializable ActivityInfo under key "item"; its type and id
		// select the detail to fetch.
		mItem = (ActivityInfo) getIntent().getSerializableExtra("item");

		mContainer = (LinearLayout) findViewById(R.id.activity_acdetail_con);
		mBackBtn = (Button) findViewById(R.id.activity_acdetail_back);
		mBackBtn.setOnClickListener(this);

		mName = (TextView) findViewById(R.id.activity_acdetail_id_title);
		mClub = (TextView) findViewById(R.id.activity_acdetail_id_club);
		mTime = (TextView) findViewById(R.id.activity_acdetail_id_time);
		mImage = (ImageView) findViewById(R.id.activity_acdetail_id_image);
		int width = LinearLayout.LayoutParams.FILL_PARENT;
		// The banner height is computed once and cached in the static Config field as 3/8 of the
		// screen width: a 1080-pixel-wide screen gives 1080 / 8 * 3 = 405.
		if (Config.AD_PIC_HEIGHT == 0) {
			DisplayMetrics dMetrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			int widthPixels = dMetrics.widthPixels;

			Config.AD_PIC_HEIGHT = (int) (((float) widthPixels / 8.0f) * 3.0f);

		}

		mImage.setLayoutParams(new LinearLayout.LayoutParams(width, Config.AD_PIC_HEIGHT));
		mImage.setVisibility(View.GONE);
		mDetail = (TextView) findViewById(R.id.activity_acdetail_id_detail);

	}

	private void getActivityDetail() {
		new Thread() {
			@Override
			public void run() {
				String error = null;
				try {

					mActivityDetail = CXTXServer.getInstance()
							.getActivityDetailById(mUserInfo.basic_info.uid,
									mItem.type, mItem.id);

					// If the user cancelled the dialog while the request ran, the thread returns
					// without posting any message, so neither a result nor an error is shown.
					if ((mProgressDialog != null) && mProgressDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Each failure becomes a message string, falling back to a fixed text when the
					// exception carries none; a non-null error selects the error path below.
					error = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					error = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					error = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}

				// Queued first, so the dialog is hidden before the END or OCCUR message is handled
				// on the same queue.
				mHandler.sendEmptyMessage(MSG_HIDE_UPDATE_DIALOG);
				if (error == null) {
					mHandler.sendEmptyMessage(MSG_END_UPDATE);
				} else {
					Message msg = mHandler.obtainMessage(MSG_OCCUR_EXCEPTION,
							error);
					msg.sendToTarget();
				}

			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_acdetail_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void showUI() {
		String[] acTypeArray = getResources().getStringArray(
				R.array.vip_activity_types);
		mContainer.setVisibility(View.VISIBLE);
		mName.setText(mActivityDetail.title);
		// Types 1 to 4 index the string array from zero, so type 3 shows acTypeArray[2]; any other
		// type leaves the club text unchanged.
		if (mActivityDetail.type > 0 && mActivityDetail.type <= 4) {
			mClub.setText(acTypeArray[mActivityDetail.type - 1]);
		}

		mTime.setText(mActivityDetail.date);
		// The big picture is preferred and the small one is used only when big is null; with both
		// null no image is requested.
		if (mActivityDetail.pp.big != null)
			ImageLoader.mInstance.getBitmap(ActivityDetailActivity.this,
					mImage, "http://app.example:8080/cxtx/"
							+ mActivityDetail.pp.big);
		else if (mActivityDetail.pp.small != null)
			ImageLoader.mInstance.getBitmap(ActivityDetailActivity.this,
					mImage, "http://app.example:8080/cxtx/"
							+ mActivityDetail.pp.small);
		mDetail.setText(mActivityDetail.content);

	}

}
