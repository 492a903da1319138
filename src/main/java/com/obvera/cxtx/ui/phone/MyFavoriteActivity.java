/*
 * Shows the current user's favorites as two list fragments switched by a segment bar, and lets the
 * user clear the list on screen after confirming. Position 0 shows mShopFragment and position 2
 * shows mProductFragment; position 1 shows neither. Clearing runs the server call on a worker
 * thread, which reports back only through mHandler messages. Those messages show or hide the
 * progress dialog and, on success, call ClearData on the fragment for mCurSegment. mCurSegment is
 * read both on the UI thread and by that worker. The back button and the back key both replace
 * this screen, inside the parent ActivityGroup, with the member center.
 */
package com.obvera.cxtx.ui.phone;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.SegementBar;
import com.obvera.cxtx.widget.SegmentOnClickListener;

import java.io.IOException;

import org.json.JSONException;

public class MyFavoriteActivity extends FragmentActivity {
	private SegementBar mSegmentBar;
	private FragmentFavoriteProductList mShopFragment;
	private FragmentFavoriteProductList mProductFragment;
	/**
	 * Last selected segment position (0, 1 or 2). The clear button, the confirm dialog, the
	 * worker's request type and the success handler all pick their list from it.
	 */
	private int mCurSegment;
	private MyProgressDialog mClearProgressDialog;
	private UserInfo mUserInfo;
	private ImageView mClearBtn;
	/**
	 * Message codes for mHandler. The worker thread in showConfirmDialog posts them, so dialog and
	 * toast changes happen on the handler's thread.
	 */
	private static final int MSG_SHOW_CLEAR_DIALOG = 1;
	private static final int MSG_HIDE_CLEAR_DIALOG = 2;
	private static final int MSG_CLEAR_SUCCESS = 3;
	private static final int MSG_CLEAR_FAILURE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorite);
		// Cached user whose uid the clear request sends. The fragments instead take the uid from a
		// fresh getCurrentUser() call.
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		mSegmentBar = (SegementBar) findViewById(R.id.segment_bar);
		mSegmentBar.setDefaultSelected(0);
		mSegmentBar.setOnSegmentClickListener(new SegmentOnClickListener() {

			@Override
			public void onSegmentClickListener(View view, int position) {
				// Tapping the segment already shown does nothing, so its fragment is not replaced
				// again.
				if( mCurSegment != position ) {
					mCurSegment = position;

					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					Fragment showedFragment = null;
					switch (position) {
					// Position 1 leaves showedFragment null, so no transaction is committed and
					// the previous fragment stays visible even though mCurSegment becomes 1.
					case 1:
						break;
					case 2:
						// Fragments are built on first use and then reused. The product list is
						// constructed with 2 and the shop list with 1, the same numbers the clear
						// request sends for each segment.
						if (mProductFragment == null) {
							mProductFragment = new FragmentFavoriteProductList(
									CXTXServer.getInstance()
											.getCurrentUser().basic_info.uid,
									2);
						}
						showedFragment = mProductFragment;
						break;
					case 0:
					default:
						if (mShopFragment == null) {
							mShopFragment = new FragmentFavoriteProductList(
									CXTXServer.getInstance()
											.getCurrentUser().basic_info.uid,
									1);

						}
						showedFragment = mShopFragment;
						break;
					}

					if (showedFragment != null) {
						ft.replace(R.id.fragment_container, showedFragment);
						ft.commit();
					}

				}
			}
		});
		// The shop list is created up front and added as the first content, matching
		// setDefaultSelected(0) and mCurSegment = 0. Because mShopFragment is then non-null, later
		// switches back to position 0 reuse this instance.
		mShopFragment = new FragmentFavoriteProductList(
				CXTXServer.getInstance().getCurrentUser().basic_info.uid,
				1);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, mShopFragment);
		fragmentTransaction.commit();
		mCurSegment = 0;
		Button mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		mClearBtn = (ImageView) findViewById(R.id.favorite_delete);
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Segment 1 shows no list, so its count stays 0; mProductFragment is set once
				// segment 2 has been opened.
				int count = 0;
				if (mCurSegment == 0) {
					count = mShopFragment.getDataCount();
				} else if (mCurSegment == 2) {
					count = mProductFragment.getDataCount();
				}
				// An empty list skips the confirm dialog and only shows a toast.
				if ( count != 0 ) {
					showConfirmDialog();
				} else {
					Toast.makeText(getApplicationContext(), "列表已经为空！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// Nulling the dialog on stop makes a later show message build a new one. The worker's
		// cancel check then sees null and goes on to post its result.
		if (mClearProgressDialog != null) {
			mClearProgressDialog.dismiss();
			mClearProgressDialog = null;
		}
		super.onStop();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_CLEAR_DIALOG:
				if (mClearProgressDialog == null) {
					mClearProgressDialog = new MyProgressDialog(
							MyFavoriteActivity.this);
					mClearProgressDialog.setMessage("正在清空...");
				}
				mClearProgressDialog.show();
				break;
			case MSG_HIDE_CLEAR_DIALOG:
				if (mClearProgressDialog != null) {
					// hide() keeps the instance in mClearProgressDialog, so the next show message
					// reuses it rather than creating another.
					mClearProgressDialog.hide();
				}
				break;
			case MSG_CLEAR_FAILURE:
				String msgText = (String) msg.obj;
				if ( msgText != null ) {
					Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_LONG).show();
				}
				break;
			case MSG_CLEAR_SUCCESS:
				// mCurSegment is read when the message is handled, so the list cleared is the one
				// selected at that moment.
				if ( mCurSegment == 2) {
					if (mProductFragment != null ) {
						mProductFragment.ClearData();
					}
				} else if ( mCurSegment == 0 ) {
					if ( mShopFragment != null ) {
						mShopFragment.ClearData();
					}
				}
				Toast.makeText(getApplicationContext(), "清除成功！", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	private void back() {
		// FLAG_ACTIVITY_SINGLE_TOP is set on the member center intent, which is then started in
		// the group under the id "member".
		Intent intent = new Intent(this.getParent(), MemberCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup( "member", intent );
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to back(), so it does not finish this activity the
		// default way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Any segment other than 2 gets the second wording, matching the request type chosen
		// below.
		if ( mCurSegment == 2 ) {
			builder.setMessage("是否清空商品收藏列表！");
		} else {
			builder.setMessage("是否清空商铺收藏列表！");
		}
		builder.setTitle("提示");
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHandler.sendEmptyMessage(MSG_SHOW_CLEAR_DIALOG);
						// The request runs off the UI thread. The thread touches the UI only by
						// posting to mHandler.
						new Thread() {
							String errorMsg = null;

							public void run() {
								try {
									// The type is 2 when segment 2 is selected and 1 otherwise, so
									// segment 0, and position 1, send 1.
									CXTXServer.getInstance().favorite("", mCurSegment == 2 ? 2 : 1, 3,
											mUserInfo.basic_info.uid);
									// If the dialog reports it was cancelled, the thread returns
									// without posting hide or result messages, so the list is left
									// as shown.
									if (mClearProgressDialog != null
											&& mClearProgressDialog
													.isCancelled()) {
										return;
									}
								} catch (IOException e) {
									e.printStackTrace();
									// Each catch stores the exception message, or a fixed text
									// when the message is null. Every failure therefore leaves
									// errorMsg non-null and takes the failure branch.
									errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
								} catch (CXTXNetException e) {
									e.printStackTrace();
									errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
								} catch (JSONException e) {
									e.printStackTrace();
									errorMsg = e.getMessage() != null ? e.getMessage() : "服务器连接失败！";
								}
								// Hide is queued before the result message, so the dialog is
								// already gone when the result toast appears.
								mHandler.sendEmptyMessage(MSG_HIDE_CLEAR_DIALOG);
								if (errorMsg == null) {
									mHandler.sendEmptyMessage(MSG_CLEAR_SUCCESS);
								} else {
									Message msg = mHandler.obtainMessage(
											MSG_CLEAR_FAILURE, errorMsg);
									msg.sendToTarget();
								}
							}
						}.start();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	private void openActivityInGroup(String id, Intent intent) {
		// The parent must be an ActivityGroup whose window contains home_activitygroup_container.
		// All local activities and views are removed first, so the container ends up holding only
		// the new activity's decor view.
		LinearLayout container = (LinearLayout) ((ActivityGroup) getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup) getParent()).getLocalActivityManager()
				.removeAllActivities();
		container.removeAllViews();
		Window window = ((ActivityGroup) getParent()).getLocalActivityManager()
				.startActivity(id, intent);
		View view = window.getDecorView();
		container.addView(view);
	}
}
