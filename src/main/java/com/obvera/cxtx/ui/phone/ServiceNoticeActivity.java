/*
 * Lists the service notices inside the home ActivityGroup and returns to the lobby when leaving.
 * The adapter is built from ServiceLobbyActivity's static notice list. Both the back button and
 * the hardware back key call back(), which replaces this screen in the parent group with a
 * ServiceLobbyActivity started under the id "service".
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.ui.phone.adapter.ServiceNoticeAdapter;

public class ServiceNoticeActivity extends Activity implements View.OnClickListener {

	private Button mBackBtn;
	private ListView mListView;
	private ServiceNoticeAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_notice);
		
		mListView = (ListView) findViewById(R.id.service_notice_listview);
		mListView.setCacheColorHint(0);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mAdapter = new ServiceNoticeAdapter(getApplicationContext(),
				ServiceLobbyActivity.mServiceNoticeArray);
		mListView.setAdapter(mAdapter);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Consuming the key skips the default back handling, so the group swaps screens here
			// instead.
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			back();
			break;
		default:
			break;
		}
	}

	private void back() 
	{
		Intent intent = new Intent(getParent(), ServiceLobbyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("service", intent);
	}
	private void openActivityInGroup(String index, Intent intent)
	{
		// Same swap as in ServiceLobbyActivity: destroy the group's activities, clear the
		// container, then add the new activity's decor view; the parent must be an ActivityGroup
		// holding that container.
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup)getParent()).getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup)getParent()).getLocalActivityManager().removeAllActivities();
		contrainer.removeAllViews();
		Window subActivity = ((ActivityGroup)getParent()).getLocalActivityManager().startActivity(index, intent);
		View childView = subActivity.getDecorView();
		contrainer.addView(childView);		
	}
}
