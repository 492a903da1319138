/*
 * Shows an about screen with a back button and the app's version name, read from the package
 * manager and formatted into the version string resource.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvera.cxtx.R;

public class AppAboutActivity extends Activity implements View.OnClickListener {

	private Button mBack;
	private TextView mVersionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appabout);
		initView();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.appabout_back:
			finish();
			break;
		}
	}

	public void initView() {
		mBack = (Button) findViewById(R.id.appabout_back);
		mBack.setOnClickListener(this);
		mVersionView = (TextView) findViewById(R.id.id_app_version);
		ImageView view = (ImageView) findViewById(R.id.appabout_logo);

		// Flag 0 asks for basic package data, which includes versionName; if the lookup fails, the
		// exception is only logged and the version view keeps its layout text.
		try {
			PackageInfo packageInfo = getApplicationContext()
					.getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersionView.setText(String.format(
					getString(R.string.version),
					packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
