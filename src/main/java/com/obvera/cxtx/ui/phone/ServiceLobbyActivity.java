/*
 * Shows the service lobby: a notice preview plus buttons that open booking, guide, evaluation and
 * browser screens. Notices come from two background threads that share syncObj and mCacheLoaded.
 * The cache thread reads the serialized list from a private file and then signals; only after that
 * signal does the server thread fetch fresh notices and rewrite the file. Both threads store into
 * the static mServiceNoticeArray and post MSG_LOAD_NOTICE_SUCCESS to mHandler, which shows the
 * first notice's content. Tapping the preview swaps the parent ActivityGroup's content to
 * ServiceNoticeActivity, which reads the same static list.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.network.CXTXNetException;
import com.obvera.cxtx.network.CXTXServer;
import com.obvera.cxtx.unit.ServerNotice;
import com.obvera.cxtx.util.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ServiceLobbyActivity extends Activity implements View.OnClickListener{

	private TextView mServiceNotice;
	private TextView mRevervationCenter;
	private TextView mEtcGuide;
	private TextView mCarOffice;
	private TextView mSecondCarEva;
	private TextView mSecondCarLookup;
	private TextView mViolationQuery;
	private static final int MSG_LOAD_NOTICE_SUCCESS = 31;
	/**
	 * Static so ServiceNoticeActivity can read the list this activity loaded; both loader threads
	 * write it.
	 */
	public static List<ServerNotice> mServiceNoticeArray;
	public static final String CACHE_FILE_NAME = "service_cache";
	private Object syncObj = new Object();
	/**
	 * Set by the cache thread and read by the server thread, both only while holding syncObj, so
	 * the flag and the wait/notify handshake stay consistent.
	 */
	private boolean mCacheLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_lobby);
		
		mServiceNotice = (TextView) findViewById(R.id.service_notice);
		mServiceNotice.setOnClickListener(this);
		if (Config.SCREEN_WIDTH == 800)
			mServiceNotice.setLines(8);
		else
			mServiceNotice.setLines(4);
		mRevervationCenter = (TextView) findViewById(R.id.reservation_center);
		mEtcGuide = (TextView) findViewById(R.id.etc_guide);
		mCarOffice = (TextView) findViewById(R.id.car_office_guide);
		mSecondCarEva = (TextView) findViewById(R.id.second_car_evaluate);
		mSecondCarLookup = (TextView) findViewById(R.id.second_car_lookup);
		mViolationQuery = (TextView) findViewById(R.id.violation_query);
		mRevervationCenter.setOnClickListener(this);
		mEtcGuide.setOnClickListener(this);
		mCarOffice.setOnClickListener(this);
		mSecondCarEva.setOnClickListener(this);
		mSecondCarLookup.setOnClickListener(this);
		mViolationQuery.setOnClickListener(this);
		// The server thread waits until the cache thread has set mCacheLoaded, whichever starts first.
		loadServerNotice();
		loadCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_notice:
			// The notice list only opens once some notice has been loaded, since that screen
			// builds its adapter from this list; otherwise the tap is ignored.
			if (mServiceNoticeArray != null && mServiceNoticeArray.size() > 0)
				openActivityInGroup("service_notice", ServiceNoticeActivity.class);
			break;
		case R.id.reservation_center:
			Intent intent = new Intent(this, ReservationCenterActivity.class);
			startActivity(intent);
			break;
		case R.id.etc_guide:
		{
			Intent etcIntent = new Intent(this, ETCGuideActivity.class);
			// Both guide buttons open ETCGuideActivity and differ only in the "type" extra, 1 here
			// and 2 for the office guide.
			etcIntent.putExtra("type", 1);
			startActivity(etcIntent);
		}
			break;
		case R.id.car_office_guide:
		{
			Intent officeIntent = new Intent(this, ETCGuideActivity.class);
			officeIntent.putExtra("type", 2);
			startActivity(officeIntent);
		}
			break;
		case R.id.second_car_evaluate:
			Intent evaluateIntent = new Intent(this, SecondCarEvaluateActivity.class);
			startActivity(evaluateIntent);
			break;
		case R.id.second_car_lookup:
		{
			Intent lookupIntent = new Intent(this, BrowserActivity.class);
			lookupIntent.putExtra("url", "http://www.autoportal.example");
			lookupIntent.putExtra("title", getString(R.string.second_hand_search));
			startActivity(lookupIntent);
		}
		break;
		case R.id.violation_query:
		{
			Intent violationIntent = new Intent(this, BrowserActivity.class);
			violationIntent.putExtra("url", "http://www.km122.cn/query/Inquiry.html");
			violationIntent.putExtra("title", getString(R.string.illegal_information_search));
			startActivity(violationIntent);
		}
		break;
		default:
			break;
		}
	}
	private void openActivityInGroup(String index, Class targetClass)
	{
		// The parent must be an ActivityGroup whose window holds home_activitygroup_container, or
		// the casts fail. Old activities are destroyed and their views removed before the new
		// decor view is added, so the container holds one screen at a time.
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup)getParent()).getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup)getParent()).getLocalActivityManager().removeAllActivities();
		contrainer.removeAllViews();
		Window subActivity = ((ActivityGroup)getParent()).getLocalActivityManager().startActivity(index, new Intent(getParent(), targetClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		View childView = subActivity.getDecorView();
		contrainer.addView(childView);		
	}
	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and may touch
	 * mServiceNotice even though the messages come from the loader threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MSG_LOAD_NOTICE_SUCCESS:
				// A message can arrive twice, once from the cache and once from the server; each
				// time the preview shows the current list's first notice, and a null or empty list
				// leaves the old text.
				if (mServiceNoticeArray != null && mServiceNoticeArray.size() > 0)
				{
					String content = mServiceNoticeArray.get(0).content;
					mServiceNotice.setText(content);
				}
				break;
			}
		}
	};
	private void loadServerNotice()
	{
		new Thread() {
			@Override
			public void run() {
				String errorMsg = null;
				// wait until the cached notices have been loaded
				synchronized(syncObj){
					try {
						// Blocks until loadCache's thread has finished, whether or not the cache
						// read succeeded.
						while (!mCacheLoaded)
							syncObj.wait();
					} catch (InterruptedException e1) {
						// If interrupted, the wait ends early and the fetch goes ahead without
						// waiting for the cache read.
						e1.printStackTrace();
					}
				}
				try {
					// A successful fetch replaces the list even when the result is null or empty,
					// but the cache file is rewritten only for a non-empty result, so the next
					// launch still has the older notices.
					mServiceNoticeArray = CXTXServer.getInstance().getServerNotice(1, 10);
					if ( mServiceNoticeArray != null && mServiceNoticeArray.size() > 0)
					{
						writeNoticeCache(ServiceLobbyActivity.this, CACHE_FILE_NAME);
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
				// On any caught failure, including a failed cache write, no message is sent and
				// the preview keeps the cached text, if any.
				if (errorMsg == null)
				{
					mHandler.sendEmptyMessage(MSG_LOAD_NOTICE_SUCCESS);
				}
			}
		}.start();
	}
	private void loadCache() {
		new Thread() {
			@Override
			public void run() {
				List<ServerNotice> tempList = null;
				try {
					// A missing cache file, as on first launch, makes openFileInput throw
					// FileNotFoundException, an IOException, so tempList stays null and nothing is
					// posted.
					tempList = loadNoticesFromCache(ServiceLobbyActivity.this, CACHE_FILE_NAME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (tempList != null) {
					mServiceNoticeArray = tempList;
					mHandler.sendEmptyMessage(MSG_LOAD_NOTICE_SUCCESS);
				}
				// Reached after an IOException or ClassNotFoundException too, so a failed or
				// missing cache read still releases the server thread.
				synchronized (syncObj) {
					mCacheLoaded = true;
					syncObj.notify();
				}
			}
		}.start();
	}
	private List<ServerNotice> loadNoticesFromCache(Context context, String fileName)
			throws IOException, ClassNotFoundException {
		// Null entries are skipped, so the result can be shorter than the stored count; a stored
		// count of 0 gives an empty list.
		List<ServerNotice> tempList = new ArrayList<ServerNotice>();
		FileInputStream fis = context.openFileInput(fileName);
		if (fis != null) {
			ObjectInputStream ois = new ObjectInputStream(fis);
			// The first object is the count written by writeNoticeCache; the loop reads exactly
			// that many objects afterwards.
			Integer size = (Integer) ois.readObject();
			for (int i = 0; i < size; i++) {
				Object notice = ois.readObject();
				if (notice != null) {
					tempList.add((ServerNotice) notice);
				}
			}
			ois.close();
			fis.close();
		}
		return tempList;
	}
	private void writeNoticeCache(Context context, String fileName)
			throws IOException {
		// MODE_PRIVATE replaces the previous cache contents instead of appending to them.
		FileOutputStream fos = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		if (fos != null) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// Written as an autoboxed Integer so loadNoticesFromCache can read it back with
			// readObject and cast it.
			oos.writeObject(mServiceNoticeArray.size());
			for (ServerNotice notice : mServiceNoticeArray) {
				oos.writeObject(notice);
			}
			oos.flush();
			oos.close();
			fos.flush();
			fos.close();
		}
	}
}
