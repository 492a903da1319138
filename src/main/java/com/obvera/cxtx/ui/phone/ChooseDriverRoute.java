/*
 * Offers two route choices: each row opens CXTXMap with an integer target extra of 1 or 2, and
 * back closes the screen.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvera.cxtx.R;

public class ChooseDriverRoute extends Activity implements View.OnClickListener{
	private LinearLayout mOldCarMarket;
	private LinearLayout mNewCarMarket;
	private Button mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_driver_route);
		mBackBtn = (Button) findViewById(R.id.back_btn);
    	mOldCarMarket = (LinearLayout) findViewById(R.id.driver_route_old);
    	mNewCarMarket = (LinearLayout) findViewById(R.id.driver_route_new);

    	mBackBtn.setOnClickListener(this);
    	mOldCarMarket.setOnClickListener(this);
    	mNewCarMarket.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			finish();
			break;

		/*
		 * 驾驶导航
		 */
		case R.id.driver_route_old:
			Intent old_intent = new Intent(this,CXTXMap.class);
			// Only the target value differs between the two rows. This activity is not finished,
			// so leaving the map returns here.
			old_intent.putExtra("target", 1);
			startActivity(old_intent);
			break;

		case R.id.driver_route_new:
			Intent new_intent = new Intent(this,CXTXMap.class);
			new_intent.putExtra("target", 2);
			startActivity(new_intent);
			break;
		}

	}
}
