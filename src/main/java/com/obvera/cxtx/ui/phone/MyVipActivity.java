/*
 * Shows the member-level page for the uid passed in the launching intent. onCreate shows a
 * progress dialog; a worker thread then fetches MyVipInfo from CXTXServer and posts the outcome to
 * mHandler. On success the handler cancels the dialog and showVipInfo fills in the level label,
 * experience bar, credits and privilege list; on failure it toasts the error text. mMyVipInfo is
 * written by the worker and read on the UI thread after the success message. The help label is
 * made into a tappable span that opens a web page.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.MyVipAdapter;
import com.obvera.cxtx.unit.MyVipInfo;
import com.obvera.cxtx.widget.LinearLayoutForListView;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class MyVipActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "MyVipActivity";
	private TextView mMemberNumber;
	private Button mBackBtn;
	private LinearLayout mVipCon;
	private ImageView mVipIcon;
	private ImageView mClassImage;
	private TextView mClassText;
	private ProgressBar mLife;
	private TextView mVipScore;
	private TextView mHowTo;
	private LinearLayoutForListView mList;
	private Context mContext;
	private MyProgressDialog mProgressDialog;
	private MyVipInfo mMyVipInfo;
	/**
	 * Taken from the "uid" intent extra and used only for the fetch. The header number shows the
	 * current user's uid instead.
	 */
	private String mUid;
	private MyVipAdapter mMyVipAdapter = null;

	private static final int MSG_DOWNLOAD_DETAIL_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_DETAIL_FAILED = 4;	
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		mContext = this.getApplicationContext();
		initView();
		// This message is queued before the thread starts, so it is handled ahead of any hide or
		// result message that thread posts.
		mHandler.sendEmptyMessage(MSG_SHOW_DOWNLOADING_DIALOG);
		Intent intent = getIntent();
		mUid = intent.getStringExtra("uid");
		getMyVipInfo();		
	}

	public void initView() {
		mMemberNumber = (TextView) findViewById(R.id.member_id);
		mBackBtn = (Button) findViewById(R.id.vip_back);
		mBackBtn.setOnClickListener(this);
		mVipCon = (LinearLayout) findViewById(R.id.vip_con);
		mVipIcon = (ImageView) findViewById(R.id.vip_main_image);
		mClassImage = (ImageView)findViewById(R.id.vip_user_class_image);
		mClassText = (TextView)findViewById(R.id.vip_user_class_text);
		mLife = (ProgressBar)findViewById(R.id.vip_user_life_bar);
		mVipScore = (TextView)findViewById(R.id.vip_score);
		mHowTo = (TextView)findViewById(R.id.vip_score_howto);
		// The span covers the whole label text, so a tap anywhere on it fires. setMovementMethod
		// below is what lets the TextView pass taps to the span.
		SpannableString sp = new SpannableString(mHowTo.getText());
		sp.setSpan(new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {			
				//如何获取积分
				Uri uri = Uri.parse("http://app.example:8080/cxtx/html/howToGetCredits.html");  
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
				// Browser.EXTRA_APPLICATION_ID tags the request with this package, so the browser
				// can reuse the same window for repeat taps.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
			}
		}, 0, mHowTo.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mHowTo.setText(sp);
		mHowTo.setMovementMethod(LinkMovementMethod.getInstance());
		mList = (LinearLayoutForListView)findViewById(R.id.vip_linear_listview);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vip_back:
			finish();
			break;
		default:
			break;
		}
	}
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				if (mProgressDialog == null) {
					mProgressDialog = new MyProgressDialog(MyVipActivity.this);
					mProgressDialog
							.setMessage(getString(R.string.downloading_my_vip));
				}
				mProgressDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				break;
			case MSG_DOWNLOAD_DETAIL_SUCCESS:
				// Each result case cancels the dialog itself as well, besides the hide message
				// queued just before it.
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				showVipInfo();
				break;
			case MSG_DOWNLOAD_DETAIL_FAILED:
				String causeText = (String) msg.obj;
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				if (causeText != null) {
					Toast.makeText(MyVipActivity.this, causeText, Toast.LENGTH_LONG).show();						
				}
				break;
			default:
				break;
			}
		}
	};

	private void getMyVipInfo() {		
		new Thread() {
			public void run() {
				String errorMsg = null;				
				try {					
					// The result is kept in a field. showVipInfo reads it only after
					// MSG_DOWNLOAD_DETAIL_SUCCESS arrives.
					mMyVipInfo = CXTXServer.getInstance().getMyVipInfoById(mUid);					
					// If the dialog was cancelled during the fetch, the thread returns without
					// posting, so showVipInfo never runs for this fetch.
					if ((mProgressDialog != null) && (mProgressDialog.isCancelled())) {
						return;
					}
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
				// Hide goes out first, then exactly one of the success or failure messages,
				// depending on whether a catch stored a message.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);

				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_DETAIL_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_DOWNLOAD_DETAIL_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
	public void showVipInfo() {
		mMemberNumber.setText("NO."+CXTXServer.getInstance().getCurrentUser().basic_info.uid);
		mVipCon.setVisibility(View.VISIBLE);		
		// Level falls back to 2 when the field is null, empty or the text "null". For example, "4"
		// selects the fourth label, while "7" hits the default and gets the same label as 1.
		int level = 2;
		if (mMyVipInfo.level != null && !mMyVipInfo.level.equals("") 
				&& !mMyVipInfo.level.equals("null")) {			
			level = Integer.valueOf(mMyVipInfo.level);			
		}
		//会员等级
		mClassImage.setImageResource(R.drawable.gold_member_image);		
		switch (level) {
		case 1:
			mClassText.setText("普通会员");
			break;
		case 2:
			mClassText.setText("银牌会员");
			break;
		case 3:
			mClassText.setText(R.string.gold_member);			
			break;
		case 4:
			mClassText.setText("钻石会员");
			break;
		default:
			mClassText.setText("普通会员");
			break;
		}
		// Experience uses the same null, empty and "null" guard, falling back to 0.
		int experience = 0;
		if (mMyVipInfo.experence != null && !mMyVipInfo.experence.equals("")
				&& !mMyVipInfo.experence.equals("null")) {
			experience = Integer.valueOf(mMyVipInfo.experence);			
		}
		// A maximum of 0 leaves the bar at its layout settings. Otherwise, for example, max 500
		// with experience 120 fills 120 of 500.
		if (mMyVipInfo.experience_max != 0) {
			mLife.setMax(mMyVipInfo.experience_max);
			mLife.setProgress(experience);
		}	
		mVipScore.setText(mMyVipInfo.credits);
		// The privilege list is bound only when my_privileges is non-null and not equal to "".
		// Otherwise mMyVipAdapter stays null and the list stays as laid out.
		if (mMyVipInfo.my_privileges != null && !mMyVipInfo.my_privileges.equals("")) {
			mMyVipAdapter = new MyVipAdapter(MyVipActivity.this, mMyVipInfo.my_privileges);
			mList.setAdapter(mMyVipAdapter, true);
		}	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing on destroy keeps the dialog window from outliving the activity. Nulling the
		// field also makes the fetch thread's cancel check see null.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
