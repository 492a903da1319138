/*
 * Shows one news item's detail (title, date, first picture, text), chosen by the "type" and "id"
 * extras. onCreate sets the title from the type, sizes the picture, queues the show-dialog message
 * and starts getTrendDetail. The worker thread fills mTrendDetail from the server, then posts
 * hide-dialog followed by either success or failure. mHandler handles these on the main thread by
 * calling showInfo or showing a toast. If the progress dialog has been cancelled, the thread
 * returns without posting anything.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.TrendDetail;
import com.obvera.cxtx.util.CalendarUtil;
import com.obvera.cxtx.util.Config;
import com.obvera.cxtx.util.ImageLoader;
import com.obvera.cxtx.widget.MyProgressDialog;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class CarTrendsActivity extends Activity {
	/**
	 * Message codes handled by mHandler; each one only needs to be distinct from the others.
	 */
	private static final int MSG_SHOW_DOWNLOAD_DIALOG = 0x5295;
	private static final int MSG_HIDE_DOWNLOAD_DIALOG = 21142;
	private static final int MSG_DOWNLOAD_SUCCESS = 21143;
	private static final int MSG_DOWNLOAD_FAILED = 21144;

	private Button mBackBtn;
	private TextView mTitleView;
	public TextView mTrendTitle;
	public TextView mTrendDate;
	public ImageView mTrendPic;
	public TextView mTrendContent;
	private MyProgressDialog mDownloadDialog;
	private String mTrendsId;
	public TrendDetail mTrendDetail;
	/**
	 * 1 when opened from the home page, which switches the title to the latest-news text.
	 */
	private int mIsIndexLaunched = 0;
	private int mType;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_DOWNLOAD_DIALOG:
				// The dialog is created once and reused; hide keeps it, and onDestroy dismisses
				// it.
				if (mDownloadDialog == null) {
					mDownloadDialog = new MyProgressDialog(CarTrendsActivity.this);
					mDownloadDialog.setMessage(getString(R.string.downloading));
				}
				mDownloadDialog.show();
				break;
			case MSG_HIDE_DOWNLOAD_DIALOG:
				if (mDownloadDialog != null) {
					mDownloadDialog.hide();
				}
				break;
			case MSG_DOWNLOAD_SUCCESS:
				showInfo();
				break;
			case MSG_DOWNLOAD_FAILED:
				// obj is the caught exception's message, which can be null for exceptions without
				// one.
				String tips = (String) msg.obj;
				Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend_detail);
		mIsIndexLaunched = getIntent().getIntExtra("from_index", 0);
		// A missing "type" defaults to 4, the same type CXTXMallActivity sends.
		mType = getIntent().getIntExtra("type", 4);
		mTrendsId = getIntent().getStringExtra("id");

		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CarTrendsActivity.this.finish();
			}
		});
		mTitleView = (TextView) findViewById(R.id.title_text);
		setTitle();
		mTrendTitle = (TextView) findViewById(R.id.trend_title);
		mTrendDate = (TextView) findViewById(R.id.trend_update_time);
		mTrendPic = (ImageView) findViewById(R.id.trend_picture);
		// Uses the same shared height rule as the mall pager: 0.375 × screen width, e.g. 480 px
		// wide gives 180 px.
		if (Config.AD_PIC_HEIGHT == 0) {
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			int screenWidth = dMetrics.widthPixels;
			Config.AD_PIC_HEIGHT = (int) (0.375f * screenWidth);
		}
		mTrendPic.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		        Config.AD_PIC_HEIGHT));
		mTrendPic.setVisibility(View.GONE);
		mTrendContent = (TextView) findViewById(R.id.trend_content);

		// Queued rather than shown directly, so the dialog appears once the main thread handles
		// the message after onCreate.
		mHandler.sendEmptyMessage(CarTrendsActivity.MSG_SHOW_DOWNLOAD_DIALOG);
		getTrendDetail();
	}

	private void setTitle() {
		String titleText = "";
		// Types 4, 3, 1 and 2 map to their own title strings; any other type leaves the title
		// empty unless launched from the home page.
		switch (mType) {
		case 4:
			titleText = getString(R.string.car_trend);
			break;
		case 3:
			titleText = getString(R.string.activity_trend);
			break;
		case 1:
			titleText = getString(R.string.new_consult);
			break;
		case 2:
			titleText = getString(R.string.inform_notice);
			break;
		default:
			break;
		}

		if (mIsIndexLaunched == 1) { // 从首页进入
			mTitleView.setText(getString(R.string.lastest_news));
		} else {
			mTitleView.setText(titleText);
		}
	}

	private void showInfo() {
		if (mTrendDetail != null) {
			mTrendTitle.setText(mTrendDetail.title);
			try {
				// update_time is formatted as yyyy-MM-dd; on a ParseException the date view keeps
				// its layout text.
				String date = CalendarUtil.formatMillisToDateStr(mTrendDetail.update_time, "yyyy-MM-dd");
				mTrendDate.setText(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Only the first image's big path is used, appended to a fixed base URL; when no
			// bitmap is returned, the placeholder background is set.
			if (mTrendDetail.imgArray.size() > 0 && mTrendDetail.imgArray.get(0).big != null) {
				Bitmap b = ImageLoader.mInstance.getBitmap(getApplicationContext(), mTrendPic,
				        "http://app.shop.example:8080/app/" + mTrendDetail.imgArray.get(0).big);
				if (b == null) { // 没有缓存
					mTrendPic.setImageResource(R.drawable.ad_page_bg);
				}
			}
			mTrendContent.setText(mTrendDetail.content);
		}

	}

	@Override
	protected void onDestroy() {
		// Dismissed here because the handler only ever hides the dialog.
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
		}
		super.onDestroy();
	}

	private void getTrendDetail() {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// Written on this worker thread and read by showInfo on the main thread after
					// the success message.
					mTrendDetail = CXTXServer.getInstance().getTrendDetail(mType, mTrendsId);
					// When the user has cancelled the dialog, neither the hide message nor the
					// success message is sent.
					if (mDownloadDialog != null && mDownloadDialog.isCancelled()) { // 放弃下载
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
				// The hide message is queued before the outcome, so the dialog goes away before
				// the content or the toast appears.
				mHandler.sendEmptyMessage(MSG_HIDE_DOWNLOAD_DIALOG);
				// Success only means no exception was thrown; a null result makes showInfo do
				// nothing.
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
				} else {
					Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FAILED, errorMsg);
					msg.sendToTarget();
				}
			}
		}.start();
	}

}
