/*
 * Shows one guide page in a WebView. The intent's "type" extra (default 1) picks the title and is
 * passed to the server to choose which guide list comes back. A background thread fetches that
 * list into mGuideList and then posts a message, so the main thread loads the first guide. The
 * filter button opens a popup with one item per guide; picking one loads that guide's url under
 * the same base address and closes the popup.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.ETCGuide;
import com.obvera.cxtx.widget.ActionItem;
import com.obvera.cxtx.widget.QuickAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ETCGuideActivity extends Activity implements View.OnClickListener {
	/**
	 * Sent only when the list request finished without an exception.
	 */
	private static final int MSG_LOAD_GUIDE_SUCCESS = 0x14b;
	private WebView mWebView;

	/**
	 * 1 selects the ETC guide title, and any other value selects the car office title;
	 * getEtcGuideList also receives it.
	 */
	private int mType = 1;
	private List<ETCGuide> mGuideList = new ArrayList<ETCGuide>();
	private RelativeLayout mTitleLayout;
	private QuickAction mFilterPopAction;
	private Button mFilterBtn;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_GUIDE_SUCCESS:
				// An empty or null list leaves the WebView without content.
				if (mGuideList != null && mGuideList.size() > 0) {
					showContent(mGuideList.get(0));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_etc_guide);
		mType = getIntent().getIntExtra("type", 1);
		mWebView = (WebView) findViewById(R.id.browser_view);
		mWebView.getSettings().setBuiltInZoomControls(true);
		TextView titleView = (TextView) findViewById(R.id.title_tv);
		if (mType == 1) {
			titleView.setText(getString(R.string.etc_guide));
		} else {
			titleView.setText(getString(R.string.car_office_guide));
		}
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		mFilterBtn = (Button) findViewById(R.id.icon_filter);
		mFilterBtn.setOnClickListener(this);
		((Button) findViewById(R.id.back_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		loadETCGuideList();
	}

	private void showContent(ETCGuide guide) {
		// guide.url is a relative path appended to the fixed base address.
		mWebView.loadUrl("http://app.guide-host.example:8080/cxtx/" + guide.url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_filter:
			createPopupWindow();
			break;
		}
	}

	private void loadETCGuideList() {
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				try {
					// The whole list is replaced rather than merged, and the popup builder reads
					// it later on the main thread.
					mGuideList = CXTXServer.getInstance().getEtcGuideList(
							mType);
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
				// On failure the exception is only logged, no message is sent, and the page stays
				// empty.
				if (errorMsg == null) {
					mHandler.sendEmptyMessage(MSG_LOAD_GUIDE_SUCCESS);
				}
			}
		}.start();
	}

	private void createPopupWindow() {
		// Until a non-empty list has arrived, the filter button does nothing.
		if (mGuideList == null || mGuideList.size() == 0)
			return;
		// A new popup is built on each click, anchored to the title bar, so its items follow the
		// current list.
		mFilterPopAction = new QuickAction(mTitleLayout);
		String[] filterArray = new String[mGuideList.size()];
		for (int i = 0; i < mGuideList.size(); i++) {
			filterArray[i] =  mGuideList.get(i).name;
			ActionItem acItem = new ActionItem();
			acItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
			acItem.setTitle(filterArray[i]);
			acItem.setOnClickListener(new OnFilterClickListener(mGuideList.get(i).url));
			mFilterPopAction.addActionItem(acItem);
		}
		mFilterPopAction.show();
	}

	class OnFilterClickListener implements View.OnClickListener {
		String url;

		public OnFilterClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// For a guide whose url is null, the click only closes the popup.
			if (url != null)
				mWebView.loadUrl("http://app.guide-host.example:8080/cxtx/" + url);
			if (mFilterPopAction != null)
				mFilterPopAction.dismiss();
		}

	}

}
