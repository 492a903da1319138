/*
 * Shows one shop's page: a header, a picture pager with page dots, a description and a promotion
 * list, plus share, favorite and dial buttons. Each load runs on a plain thread that calls
 * CXTXServer and reports back by posting a message to mHandler, whose cases update the views on
 * the handler's thread. onCreateView starts the first load behind a progress dialog,
 * pull-to-refresh repeats that quick load, and load-more fetches promotion pages of ten. mDownType
 * records which kind of load is running, so closeDownloadUI ends the matching indicator and
 * verifyLoadAble decides whether another page may be requested. Sharing and favoriting need a
 * signed-in user, which verifyLogin and onActivityResult obtain.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.ui.phone.adapter.PictureViewPageAdapter;
import com.obvera.cxtx.ui.phone.adapter.PromotionAdapter;
import com.obvera.cxtx.unit.Promotion;
import com.obvera.cxtx.unit.QuickShopInfo;
import com.obvera.cxtx.unit.ShopBasicInfo;
import com.obvera.cxtx.unit.UserInfo;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.AdViewPage;
import com.obvera.cxtx.widget.LinearLayoutForListView;
import com.obvera.cxtx.widget.MyProgressDialog;
import com.obvera.cxtx.widget.PullDownScorllView;
import com.obvera.cxtx.widget.RollingPoint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FragmentShopIntroducation extends Fragment implements
		View.OnClickListener, PullDownScorllView.OnRefreshListioner {
	/**
	 * Message codes for mHandler; each needs a distinct value, since handleMessage switches on
	 * msg.what.
	 */
	private static final int MSG_BASIC_DOWNLOAD_SUCCESS = 21113;
	private static final int MSG_BASIC_DOWNLOAD_FAILED = 21114;
	private static final int MSG_SHOW_BASIC_DOWNLOAD_DIALOG = 21111;
	private static final int MSG_HIDE_BASIC_DOWNLOAD_DIALOG = 21112;
	private static final int MSG_ACTIVITY_DOAWN_SUCCESS = 21115;
	private static final int MSG_ACTIVITY_DOAWN_FAILED = 21116;
	private static final int MSG_FAVORITE_SUCCESS = 21117;
	private static final int MSG_FAVORITE_FAILED = 21118;
	private static final int REQUEST_CODE_LOGIN = 21119;
	private static final int MSG_QUICK_DOWNLOAD_SUCCESS = 21120;
	private static final int MSG_QUICK_DOWNLOAD_FAILED = 21121;

	/**
	 * Values of mDownType; closeDownloadUI picks the indicator to close from them.
	 */
	private static final int DOWNLOAD_TYPE_FIRST = 1;
	private static final int DOWNLOAD_TYPE_REFRESH = 2;
	private static final int DOWNLOAD_TYPE_MORE = 3;
	private static final int DOWNLOAD_TYPE_SEARCH = 4;

	private PullDownScorllView mPullScrollView;

	private AdViewPage mViewPage;
	private RollingPoint mRollingView;
	private TextView mIntroducationView;
	private LinearLayoutForListView mLinearListView;
	private TextView mNoShopActivityView;

	private ImageView mPhoneBtn;
	private ImageView mShareBtn;
	private ImageView mFavoriteBtn;

	private Activity mActivity;
	private Context mContext;

	/**
	 * Taken from the constructor or, for a recreated instance, from the "shopId" argument in
	 * onCreate.
	 */
	private String mShopId;
	private PromotionAdapter mPromotionAdapter;
	/**
	 * Filled by the quick load's thread (cleared, then refilled) and appended to by the handler
	 * after each extra page; its size drives the page number and the load-more switch.
	 */
	private List<Promotion> mPromotionArray = new ArrayList<Promotion>();
	private PictureViewPageAdapter mViewPageAdapter;

	private ImageView mShopIconView;
	private TextView mShopNameView;
	private TextView mShopAttributeView;

	private ShopBasicInfo mShopBasicInfo;
	private MyProgressDialog mBasicDownloadProgressDialog;

	/**
	 * Set just before each load starts and read when that load finishes, so a new load that starts
	 * before the old one ends changes which indicator the old one closes.
	 */
	private int mDownType;

	private UserInfo mUserInfo;

	/**
	 * This constructor keeps mShopId in the arguments too, so an instance that the system
	 * recreates through the no-argument constructor reads it back in onCreate.
	 */
	public FragmentShopIntroducation(String shopId) {
		this.mShopId = shopId;
		Bundle args = new Bundle();
		args.putString("shopId", shopId);
		setArguments(args);
	}

	public FragmentShopIntroducation() {

	}

	/**
	 * The argument wins over the field, so both constructors end with the same shop id when
	 * arguments were set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mShopId = getArguments().getString("shopId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_introducation,
				container, false);

		mPullScrollView = (PullDownScorllView) view
				.findViewById(R.id.pull_scrollView);
		mPullScrollView.setRefreshListioner(this);
		mPullScrollView.setMore(true);
		mPullScrollView.setAutoLoadMore(true);

		// Reset because the view is being built again: the first show must create adapters for the
		// new list and pager views, not reuse ones bound to the old views.
		mPromotionAdapter = null;
		mViewPageAdapter = null;

		mShareBtn = (ImageView) view.findViewById(R.id.share_btn);
		mFavoriteBtn = (ImageView) view.findViewById(R.id.favorite_btn);

		mShareBtn.setOnClickListener(this);
		mFavoriteBtn.setOnClickListener(this);

		mPhoneBtn = (ImageView) view.findViewById(R.id.phone_btn);
		mPhoneBtn.setOnClickListener(this);

		mShopIconView = (ImageView) view.findViewById(R.id.shop_icon);
		mShopNameView = (TextView) view.findViewById(R.id.shop_name);
		mShopAttributeView = (TextView) view.findViewById(R.id.shop_attribute);

		mViewPage = (AdViewPage) view.findViewById(R.id.pager);
		// The ad height is computed once and kept in Config for later views; for example, a
		// 1080-pixel-wide screen gives 1080 * 0.375 = 405. onAttach runs before onCreateView, so
		// mActivity is normally set here; if it is not, the height stays 0.
		if (Config.AD_PIC_HEIGHT == 0) {
			if (mActivity != null) {
				DisplayMetrics dMetrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(dMetrics);
				int screenWidth = dMetrics.widthPixels;

				Config.AD_PIC_HEIGHT = (int) (screenWidth * 0.375f);
			}
		}

		mViewPage
				.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, Config.AD_PIC_HEIGHT));
		mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the dot index within the number of shop images, so a page position outside
				// that range leaves the dots unchanged.
				if (position >= 0 && position < mShopBasicInfo.imgArray.size()) {
					mRollingView.setCurPoint(position);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		mRollingView = (RollingPoint) view.findViewById(R.id.rolling_View);
		mIntroducationView = (TextView) view
				.findViewById(R.id.shop_introducation);

		mLinearListView = (LinearLayoutForListView) view
				.findViewById(R.id.linear_listview);
		mNoShopActivityView = (TextView) view
				.findViewById(R.id.no_shop_activity);

		// The dialog is shown through the handler and mDownType is set before getQuickInfo,
		// because the loading thread copies mDownType when it starts and checks the dialog's
		// cancel state.
		mHandler.sendEmptyMessage(MSG_SHOW_BASIC_DOWNLOAD_DIALOG);
		mDownType = DOWNLOAD_TYPE_FIRST;
		getQuickInfo();
		return view;
	}

	/**
	 * Returns false after starting the login screen, so the caller does nothing now and the user
	 * taps again once onActivityResult has stored the new user.
	 */
	private boolean verifyLogin() {
		mUserInfo = CXTXServer.getInstance().getCurrentUser();
		if (mUserInfo == null && mActivity != null) {
			Intent login = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(login, REQUEST_CODE_LOGIN);
			return false;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		if (mBasicDownloadProgressDialog != null)
			mBasicDownloadProgressDialog.dismiss();
		// Drops pending success messages so their cases do not touch views or the dialog after the
		// fragment is destroyed.
		mHandler.removeMessages(MSG_BASIC_DOWNLOAD_SUCCESS);
		mHandler.removeMessages(MSG_ACTIVITY_DOAWN_SUCCESS);
		mHandler.removeMessages(MSG_QUICK_DOWNLOAD_SUCCESS);

		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		this.mActivity = activity;
		mContext = activity.getApplicationContext();
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		this.mActivity = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_btn:
			if (mShopBasicInfo != null) {
				if (verifyLogin())
					shareInfo();
			} else {
				// Tapping share before the basic info has loaded only shows a toast; favorite and
				// dial do nothing in that case.
				Toast.makeText(mActivity, "商铺信息为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.favorite_btn:
			if (mShopBasicInfo != null && verifyLogin()) {
				// A shop not yet favorited sends op 1 (add); otherwise op 2; the handler's
				// MSG_FAVORITE_SUCCESS case maps op 1 to favorite = 1 and any other op to 0.
				if (mShopBasicInfo.favorite == 0) {
					favorite(1);
				} else {
					favorite(2);
				}
			}
			break;
		case R.id.phone_btn:
			if (mShopBasicInfo != null && mShopBasicInfo.tel != null) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent phone = new Intent(Intent.ACTION_DIAL);
				phone.setData(Uri.parse("tel:" + mShopBasicInfo.tel));
				phone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(phone);
			}
			break;
		default:
			break;
		}
	}

	private void shareInfo() {
		Bitmap bitmap = null;
		// The logo path is appended to the server base URL and looked up through ImageLoader; with
		// no bitmap the share falls back to text only.
		if (mShopBasicInfo != null && mShopBasicInfo.logo != null) {
			bitmap = ImageLoader.mInstance.getBitmap("http://app.shopserver.example:8080/cxtx/"
					+ mShopBasicInfo.logo);
		}
		String text = String.format(getString(R.string.share_shop_content),
				mShopBasicInfo.name);

		// Shortens the text to 140 characters or fewer by dropping everything up to and including
		// the first full-width comma, repeatedly. For example, 150 characters with that comma at
		// index 20 become 129 and the loop stops; with no such comma left the text stays as it is.
		int index = 0;
		while (text.length() > 140
				&& (index = text.indexOf("，")) != -1) {
			text = text.substring(index + 1, text.length());
		}

		if (bitmap != null) {
			try {
				// The image share attaches /cxtx/temp.png under external storage and runs only
				// when saveMyBitmap reports success; when it reports failure nothing is shared and
				// no points update is sent.
				if (ImageLoader.mInstance.saveMyBitmap(bitmap, "temp")) {
					File file = new File(Environment
							.getExternalStorageDirectory() + "/cxtx/temp.png");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, "");
					intent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));// 分享图片
					intent.setType("image/*");
					startActivity(Intent.createChooser(intent,
							getString(R.string.share_shop)));

					// 更新积分
					updateIntegral(4);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/*");
			startActivity(Intent.createChooser(intent,
					getString(R.string.share_shop)));
			// 更新积分
			updateIntegral(4);
		}
	}

	/**
	 * Fire-and-forget: failures are only printed, and no message reaches the handler, so the UI
	 * never learns the outcome.
	 */
	private void updateIntegral(final int type) {
		new Thread() {
			@Override
			public void run() {
				try {
					CXTXServer.getInstance().updateIntegal(type);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CXTXNetException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showBasicInfo() {
		// 显示基本信息
		if (mShopBasicInfo != null && mActivity != null) {
			// The title view belongs to the host activity, not to this fragment's layout, so it is
			// looked up through mActivity.
			TextView titleView = (TextView) mActivity
					.findViewById(R.id.title_text);
			titleView.setText(mShopBasicInfo.name);

			ImageLoader.mInstance.getBitmap(mContext, mShopIconView,
					"http://app.shopserver.example:8080/cxtx/" + mShopBasicInfo.logo);

			mShopNameView.setText(mShopBasicInfo.name);
			// Builds three lines (main products, address, phone), each after its label string.
			String attribute = mContext.getString(R.string.main_products)
					+ mShopBasicInfo.operation + "\n"
					+ mContext.getString(R.string.address_label)
					+ mShopBasicInfo.address + "\n"
					+ mContext.getString(R.string.phone_label)
					+ mShopBasicInfo.tel;
			mShopAttributeView.setText(attribute);
			mIntroducationView.setText(mShopBasicInfo.description);

			List<String> picArray = new ArrayList<String>();

			for (int i = 0; i < mShopBasicInfo.imgArray.size(); i++) {
				picArray.add(mShopBasicInfo.imgArray.get(i).small);
			}

			// The dots appear only when there is more than one picture; with one or none the pager
			// shows without them.
			if (1 < picArray.size()) {
				mRollingView.setVisibility(View.VISIBLE);
				mRollingView.setPointCount(picArray.size());
				mRollingView.setCurPoint(0);
			}

			// Built once per view; later calls reuse it with the picture list it was created with.
			if (mViewPageAdapter == null) {
				mViewPageAdapter = new PictureViewPageAdapter(mContext,
						picArray);
			}
			mViewPage.setAdapter(mViewPageAdapter);
			if (mShopBasicInfo.favorite == 1) {
				mFavoriteBtn.setImageResource(R.drawable.icon_favorite);
			} else {
				mFavoriteBtn.setImageResource(R.drawable.icon_unfarovite);
			}
		}
	}

	private void showPromotion() {
		if (mPromotionArray != null && mPromotionArray.size() > 0) {
			mLinearListView.setVisibility(View.VISIBLE);
			mNoShopActivityView.setVisibility(View.GONE);

			// The adapter keeps the list instance it was given, so mPromotionArray is changed in
			// place. The linear layout does not observe the adapter: setting it again rebuilds
			// the rows.
			if (mPromotionAdapter == null) {
				mPromotionAdapter = new PromotionAdapter(mContext,
						mPromotionArray);
				mLinearListView.setAdapter(mPromotionAdapter, false);
			} else {
				mLinearListView.setAdapter(mPromotionAdapter, false);
			}
		}
	}

	/**
	 * 快速查询商铺信息
	 */
	private void getQuickInfo() {
		// Only the first load shows the progress dialog; taken when the load starts.
		final int downType = mDownType;
		new Thread() {
			// Runs off the UI thread, so all view updates go through mHandler messages.
			@Override
			public void run() {
				String errorMsg = null;
				try {
					QuickShopInfo info = CXTXServer.getInstance()
							.quickGetShopInfo(mShopId);

					// If the user cancelled the progress dialog of the first load, its result is
					// discarded. The thread returns without hiding the dialog or posting any
					// message. A later refresh shows no dialog, so a past cancel does not stop it.
					if (downType != DOWNLOAD_TYPE_FIRST || mBasicDownloadProgressDialog == null
							|| !mBasicDownloadProgressDialog.isCancelled()) {
						// A null info with no exception leaves the current data in place but still
						// counts as success below.
						if (info != null) {
							mShopBasicInfo = info.basicInfo;
							mPromotionArray.clear();
							mPromotionArray.addAll(info.promotionArray);
						}

					} else {
						return;
					}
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

				// Hide is posted on every path that reaches here, before the result, so the dialog
				// is hidden even when the load fails.
				mHandler.sendEmptyMessage(MSG_HIDE_BASIC_DOWNLOAD_DIALOG);

				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_QUICK_DOWNLOAD_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_QUICK_DOWNLOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}

		}.start();
	}

	/**
	 * page is 1-based, as onLoadMore computes it.
	 */
	private void getPromotionList(final int page) {
		new Thread() {
			public void run() {
				String errorMsg = null;
				List<Promotion> tempList = null;
				try {
					// One page of 10, appended by the handler on the UI thread. The page size 10
					// must stay equal to the divisor used in onLoadMore and verifyLoadAble.
					tempList = CXTXServer.getInstance()
							.getShopActivityList(mShopId, page, 10);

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

				// On success the list, possibly null, goes to the handler, which appends only a
				// non-null list.
				if (errorMsg == null) {
					Message msg = mHandler.obtainMessage(
							MSG_ACTIVITY_DOAWN_SUCCESS, tempList);
					msg.sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(
							MSG_ACTIVITY_DOAWN_FAILED, errorMsg);
					msg.sendToTarget();
				}
			};
		}.start();
	}

	private void favorite(final int op) {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// mUserInfo was set by verifyLogin just before this thread was started from
					// onClick.
					CXTXServer.getInstance().favorite(mShopId, 1, op,
							mUserInfo.basic_info.uid);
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

				// The op travels back as the message object so the handler knows whether the shop
				// was added or removed.
				if (errorMsg == null) {
					Message msg = mHandler.obtainMessage(MSG_FAVORITE_SUCCESS,
							op);
					msg.sendToTarget();
				} else {
					Message msg = mHandler.obtainMessage(MSG_FAVORITE_FAILED,
							errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Only a successful login result refreshes mUserInfo; other results leave the user unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_LOGIN) {
				mUserInfo = CXTXServer.getInstance().getCurrentUser();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A Handler built with no Looper argument uses the Looper of the thread that constructs the
	 * fragment; the worker threads post here so their results reach that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_BASIC_DOWNLOAD_FAILED:
				String error = (String) msg.obj;
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
			// Appends the new page to the existing promotions, then rebuilds the rows and closes
			// the load-more indicator.
			case MSG_ACTIVITY_DOAWN_SUCCESS:
				if (msg.obj != null)
					mPromotionArray.addAll((List<Promotion>) msg.obj);
				showPromotion();
				closeDownloadUI();
				break;
			case MSG_BASIC_DOWNLOAD_SUCCESS:
				showBasicInfo();
				break;
			case MSG_SHOW_BASIC_DOWNLOAD_DIALOG:
				// The dialog is created once and reused. It is hidden rather than dismissed, so
				// getQuickInfo's thread can still read isCancelled on the same instance.
				if (mBasicDownloadProgressDialog == null
						&& mActivity != null) {
					mBasicDownloadProgressDialog = new MyProgressDialog(
							getActivity());
					mBasicDownloadProgressDialog
							.setMessage(getString(R.string.downloading_shop_basic_info));
				}

				mBasicDownloadProgressDialog.show();
				break;
			case MSG_HIDE_BASIC_DOWNLOAD_DIALOG:
				if (mBasicDownloadProgressDialog != null) {
					mBasicDownloadProgressDialog.hide();
				}
				break;
			case MSG_ACTIVITY_DOAWN_FAILED:
				String activityError = (String) msg.obj;
				Toast.makeText(mContext, activityError, Toast.LENGTH_LONG)
						.show();
				closeDownloadUI();
				break;
			// The quick load brings both the basic info and the first promotions, so both sections
			// are redrawn.
			case MSG_QUICK_DOWNLOAD_SUCCESS:
				showBasicInfo();
				showPromotion();

				closeDownloadUI();
				break;
			case MSG_QUICK_DOWNLOAD_FAILED:
				String errorMsg = (String) msg.obj;
				if (mActivity != null)
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT)
							.show();
				closeDownloadUI();
				break;
			case MSG_FAVORITE_SUCCESS:
				Integer op = (Integer) msg.obj;
				// The boxed Integer from favorite() is unboxed for this comparison; the button
				// image and the cached favorite flag are updated together, so the next tap sends
				// the opposite op.
				if (op == 1) {
					if (mActivity != null)
						Toast.makeText(getActivity(),
								getString(R.string.favorite_success),
								Toast.LENGTH_LONG).show();
					mFavoriteBtn.setImageResource(R.drawable.icon_favorite);
					mShopBasicInfo.favorite = 1;
				} else {
					if (mActivity != null)
						Toast.makeText(getActivity(),
								getString(R.string.cancel_favorite),
								Toast.LENGTH_LONG).show();
					mFavoriteBtn.setImageResource(R.drawable.icon_unfarovite);
					mShopBasicInfo.favorite = 0;
				}
				break;
			case MSG_FAVORITE_FAILED:
				String favoriteError = (String) msg.obj;
				if (mActivity != null)
					Toast.makeText(getActivity(), favoriteError,
							Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	/**
	 * A refresh repeats the quick load without a dialog; closeDownloadUI then ends the pull-down
	 * indicator.
	 */
	@Override
	public void onRefresh() {
		mDownType = DOWNLOAD_TYPE_REFRESH;
		getQuickInfo();
	}

	@Override
	public void onLoadMore() {
		mDownType = DOWNLOAD_TYPE_MORE;
		// The next page number comes from the count already held. For example, 20 promotions
		// request page 20 / 10 + 1 = 3. An empty list, or a count that is not a multiple of 10,
		// requests page 1.
		if (mPromotionArray == null
				|| mPromotionArray.size() == 0
				|| mPromotionArray.size() % 10 != 0) {
			getPromotionList(1);
		} else {
			getPromotionList(mPromotionArray.size() / 10 + 1);
		}
	}

	/**
	 * Hide is posted as a message instead of called directly, so it runs after any message already
	 * queued.
	 */
	private void closeDownloadUI() {
		switch (mDownType) {
		case DOWNLOAD_TYPE_FIRST:
		case DOWNLOAD_TYPE_SEARCH:
			mHandler.sendEmptyMessage(MSG_HIDE_BASIC_DOWNLOAD_DIALOG);
			verifyLoadAble();
			break;
		case DOWNLOAD_TYPE_MORE:
			// The null checks guard the case where no view has been built yet; in that case
			// verifyLoadAble is not called either.
			if (mPullScrollView != null) {
				mPullScrollView.onLoadMoreComplete();
				verifyLoadAble();
			}
			break;
		case DOWNLOAD_TYPE_REFRESH:
			if (mPullScrollView != null) {
				mPullScrollView.onRefreshComplete();
				verifyLoadAble();
			}
			break;
		}
	}

	/**
	 * A count that is a positive multiple of 10 means the last page came back full, so more may
	 * exist. For example, 30 enables load-more, while 23 or 0 disables both manual and automatic
	 * loading.
	 */
	private void verifyLoadAble() {
		if (mPromotionArray == null
				|| mPromotionArray.size() == 0
				|| mPromotionArray.size() % 10 != 0) {
			mPullScrollView.setMore(false);
			mPullScrollView.setAutoLoadMore(false);
		} else {
			mPullScrollView.setMore(true);
			mPullScrollView.setAutoLoadMore(true);
		}
	}
}
