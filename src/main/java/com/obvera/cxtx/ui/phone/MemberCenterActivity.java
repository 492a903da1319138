/*
 * Shows the signed-in member's profile summary and member links. It reads the current user from
 * CXTXServer on every resume and opens the login screen when no user exists at creation. Taps
 * either start a separate activity or swap a child activity into the parent ActivityGroup's
 * container through openActivityInGroup. After the detail screen returns RESULT_OK,
 * getUserDetailInfo refetches the user on a background thread and posts the results to mHandler,
 * which makes every view change on the main thread. mUserInfo is the shared state: onCreate,
 * onResume and the worker thread write it, and the click handler and mHandler read it.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class MemberCenterActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code matched in onActivityResult; a RESULT_OK reply for it triggers a refresh of the
	 * user details.
	 */
	private static final int REQUEST_USER_INFO = 1;
	private static int REQUEST_USER_ACTIVITY = 2;

	/**
	 * Message codes for mHandler. The worker in getUserDetailInfo posts HIDE, then exactly one of
	 * SUCCESS or FAILED, unless it quits early because the dialog was cancelled.
	 */
	private static final int MSG_SHOW_DOWNLOADING_DIALOG = 1;
	private static final int MSG_HIDE_DOWNLOADING_DIALOG = 2;
	private static final int MSG_DOWNLOAD_SUCCESS = 3;
	private static final int MSG_DOWNLOAD_FAILED = 4;
	private RelativeLayout mContainerBasicInfo;
	private RelativeLayout mContainerActivity;
	private LinearLayout mContainerTotal;
	private UserInfo mUserInfo;
	private ImageView mUserPhoto;
	private TextView mUserName;
	private ImageView mUserSex;
	private TextView mUserClassText;
	private ImageView mUserClassImage;
	private TextView mUserActivity;
	private TextView mMemberReserve;
	private TextView mMemberFav;
	private TextView mMemberCoupon;
	private TextView mMemberShopping;
	private TextView mMemberBook;
	private TextView mMemberVip;
	private MyProgressDialog mUserInfoDownloadDialog;
	private ImageView mActivitydotView;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * this is what lets the background thread's results touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOADING_DIALOG:
				// The dialog is created lazily once and then reused; later shows only reset its
				// message.
				if (mUserInfoDownloadDialog == null) {
					mUserInfoDownloadDialog = new MyProgressDialog(
							MemberCenterActivity.this);
					mUserInfoDownloadDialog.setMessage(getString(R.string.downloading_user_detail_info));
				} else {
					mUserInfoDownloadDialog.setMessage(getString(R.string.downloading_user_detail_info));
				}
				mUserInfoDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOADING_DIALOG:
				if (mUserInfoDownloadDialog != null) {
					mUserInfoDownloadDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_SUCCESS:
				// mUserInfo here is the value written by the worker thread; when it is null the
				// screen is left as it was.
				if (mUserInfo != null) {
					loadCurrentUser(mUserInfo);
					mContainerTotal.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_DOWNLOAD_FAILED:
				// obj carries the error text chosen in getUserDetailInfo: either the exception
				// message or a fixed fallback.
				String error = (String) msg.obj;
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_center);
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		initView();
		// initView has already run, so the views exist even when the user is sent to log in;
		// onResume then hides the content until a user is present.
		if (mUserInfo == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so returning from the login screen shows the new user; with no
		// user the whole content block is hidden.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		if (mUserInfo != null) {
			loadCurrentUser(mUserInfo);
			mContainerTotal.setVisibility(View.VISIBLE);
		} else {
			mContainerTotal.setVisibility(View.GONE);
		}
	}

	// 初始化界面
	public void initView() {
		mContainerTotal = (LinearLayout) findViewById(R.id.member_container_total);

		mContainerBasicInfo = (RelativeLayout) findViewById(R.id.member_container_userinfo);
		mContainerBasicInfo.setOnClickListener(this);

		mContainerActivity = (RelativeLayout) findViewById(R.id.member_container_activity);
		mContainerActivity.setOnClickListener(this);

		mMemberReserve = (TextView) findViewById(R.id.member_activity_id_reserve);
		mMemberReserve.setOnClickListener(this);

		mMemberFav = (TextView) findViewById(R.id.member_activity_id_fav);
		mMemberFav.setOnClickListener(this);

		mMemberCoupon = (TextView) findViewById(R.id.member_activity_id_coupon);
		mMemberCoupon.setOnClickListener(this);

		mMemberShopping = (TextView) findViewById(R.id.member_activity_id_shopping);
		mMemberShopping.setOnClickListener(this);

		mMemberBook = (TextView) findViewById(R.id.member_activity_id_book);
		mMemberBook.setOnClickListener(this);

		mMemberVip = (TextView) findViewById(R.id.member_activity_id_vip);
		mMemberVip.setOnClickListener(this);

		mUserName = (TextView) findViewById(R.id.merber_user_name);
		mUserPhoto = (ImageView) findViewById(R.id.merber_user_photo);
		mUserClassText = (TextView) findViewById(R.id.merber_user_class_text);
		mUserClassImage = (ImageView) findViewById(R.id.merber_user_class_image);
		mUserActivity = (TextView) findViewById(R.id.merber_user_activity);
		mActivitydotView = (ImageView) findViewById(R.id.merber_user_activity_dot);

	}

	// 刷新用户信息
	public void loadCurrentUser(UserInfo user) {
		// 设置头像
		if (user.basic_info.photo != null) {
			// The photo field is a relative path appended to a fixed server base URL; ImageLoader
			// fills mUserPhoto with the loaded bitmap.
			ImageLoader.mInstance.getBitmap(
					this,
					mUserPhoto,
					"http://app.server.example:8080/app/"
							+ user.basic_info.photo);
		}
		// 设置名称
		if (user.basic_info.nick != null) {
			mUserName.setText(user.basic_info.nick);
		}
		// 设置会员等级
		mUserClassImage.setImageResource(R.drawable.gold_member_image);
		// The level image is the same for every level and only the text changes. Levels 2, 3 and 4
		// have their own labels, and any other value, such as 0 or 1, takes the default label.
		switch (user.basic_info.level) {
		case 2:
			mUserClassText.setText("\u94f6\u724c\u4f1a\u5458");
			break;
		case 3:
			mUserClassText.setText(R.string.gold_member);
			break;
		case 4:
			mUserClassText.setText("\u94bb\u77f3\u4f1a\u5458");
			break;
		default:
			mUserClassText.setText("\u666e\u901a\u4f1a\u5458");
		}
		// 设置最新活动
		if (user.latest_activity.title != null
				&& !user.latest_activity.title.trim().equals("")) {
			// The dot appears only for a title with non-whitespace text; for example "  " trims to
			// "" and takes the else branch with the placeholder text.
			mActivitydotView.setVisibility(View.VISIBLE);
			mUserActivity.setText(user.latest_activity.title);
		} else {
			mActivitydotView.setVisibility(View.GONE);
			mUserActivity.setText(getString(R.string.no_activities));
		}
	}

	// 处理点击事件
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.member_container_userinfo:
			intent = new Intent(this, UserDetailInfoActivity.class);
			intent.putExtra("uid", mUserInfo.basic_info.uid);
			// Started for a result so that onActivityResult can refetch the details when this
			// screen reports RESULT_OK.
			startActivityForResult(intent, REQUEST_USER_INFO);
			break;
		case R.id.member_container_activity:
			// This and the following group entries build the intent against the parent activity
			// and pass it to openActivityInGroup, so the target replaces the current content
			// inside the parent group instead of opening as its own screen.
			intent = new Intent(this.getParent(), MemberActivityList.class);
			openActivityInGroup("activity_list", intent);
			break;
		case R.id.member_activity_id_reserve:
			intent = new Intent(this.getParent(), ReserveListActivity.class);
			openActivityInGroup("reserve_list", intent);
			break;
		case R.id.member_activity_id_fav:
			intent = new Intent(this.getParent(), MyFavoriteActivity.class);
			openActivityInGroup("favorite", intent);
			break;
		case R.id.member_activity_id_coupon:
			intent = new Intent(this.getParent(), CouponListActivity.class);
			openActivityInGroup("reserve_list", intent);
			break;
		case R.id.member_activity_id_shopping:
			intent = new Intent(this.getParent(), ShoppingCarListActivity.class);
			openActivityInGroup("shoppingcar_list", intent);
			break;
		case R.id.member_activity_id_book:
			intent = new Intent(this.getParent(), BookListActivity.class);
			openActivityInGroup("order_list", intent);
			break;
		case R.id.member_activity_id_vip:
			// Like the user info entry, this passes the uid, but it starts a normal activity and
			// waits for no result.
			intent = new Intent(this, MyVipActivity.class);
			intent.putExtra("uid", mUserInfo.basic_info.uid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Requires this activity to run inside an ActivityGroup whose window contains
	 * home_activitygroup_container; otherwise the casts fail.
	 */
	private void openActivityInGroup(String  index,Intent intent){
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup) this
				.getParent()).getWindow().findViewById(
				R.id.home_activitygroup_container);
		((ActivityGroup) this.getParent()).getLocalActivityManager()
				.removeAllActivities();
		// All local activities and their views are cleared first, so the container holds only the
		// new child; index is the id under which the local activity manager starts it.
		contrainer.removeAllViews();
		Window subActivity = ((ActivityGroup) this.getParent())
				.getLocalActivityManager().startActivity(
						index,intent);
		// Adding the started activity's decor view makes it appear inside the group's layout.
		View childView = subActivity.getDecorView();
		contrainer.addView(childView);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_USER_INFO is handled; other codes and non-OK results do nothing.
		switch (requestCode) {
		case REQUEST_USER_INFO:
			if (resultCode == RESULT_OK) {
				getUserDetailInfo();
			}
			break;
		}

	}

	// 更新用户信息
	private void getUserDetailInfo() {
		// The network call runs off the main thread, and every UI change goes through mHandler.
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {

					// Overwrites the shared mUserInfo from the worker thread; the uid is read from
					// the old value before the call replaces it.
					mUserInfo = CXTXServer.getInstance().getUserDetailInfo(
							mUserInfo.basic_info.uid);
					// If the dialog exists and was cancelled, the thread returns without posting
					// any message, so neither hide nor refresh happens.
					if (mUserInfoDownloadDialog != null
							&& mUserInfoDownloadDialog.isCancelled()) {
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// All three exception types are handled the same way: the exception message is
					// used, or a fixed fallback text when the message is null.
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (CXTXNetException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
				}

				// 隐藏
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOADING_DIALOG);
				// errorMsg stays null only when the fetch returned without throwing.
				if (errorMsg == null) {
					// 下载成功 显示用户信息
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					// 下载失败 显示提示信息
					Message msg = mHandler.obtainMessage(
							MSG_DOWNLOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}
}
