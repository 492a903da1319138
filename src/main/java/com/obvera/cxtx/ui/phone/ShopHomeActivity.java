/*
 * Shows one shop's page with a segment bar that switches among three fragments: the introduction
 * for segment 0 and any id other than 1 or 2, the goods list for 1 and the coupon list for 2. The
 * shop id and name come from the "id" and "name" intent extras; the name becomes the title and the
 * id goes to each fragment. Fragments are created on first selection and kept in fields for reuse.
 * mCurSegment is saved across recreation so the bar matches the restored fragment.
 */
package com.obvera.cxtx.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.widget.SegementBar;
import com.obvera.cxtx.widget.SegmentOnClickListener;

public class ShopHomeActivity extends FragmentActivity implements
		SegmentOnClickListener {

	private Button mBackBtn;
	private SegementBar mSegmentBar;
	private TextView mTitleView;
	private int mCurSegment;
	private String mShopId;
	private String mShopName;
	private FragmentShopIntroducation mIntroducationFragment;
	private FragmentGoodsList mGoodsFragment;
	private FragmentCouponList mCouponFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shophome);

		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTitleView = (TextView) findViewById(R.id.title_text);
		mSegmentBar = (SegementBar) findViewById(R.id.segment_bar);
		mSegmentBar.setOnSegmentClickListener(this);
		mSegmentBar.setDefaultSelected(0);
		// Read after setDefaultSelected(0), so a later tap on segment 0 counts as no change.
		mCurSegment = mSegmentBar.getSelected();
		mShopId = getIntent().getStringExtra("id");
		mShopName = getIntent().getStringExtra("name");
		if (mShopName != null)
			mTitleView.setText(mShopName);
		// Added directly and not through onSegmentClickListener, because that method does nothing
		// when the selection has not changed. On recreation the framework restores the fragment
		// that was shown, and the segment it belongs to is selected again.
		if (savedInstanceState == null) {
			mIntroducationFragment = new FragmentShopIntroducation(mShopId);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_container, mIntroducationFragment);
			ft.commit();
		} else {
			mCurSegment = savedInstanceState.getInt("segment");
			mSegmentBar.setDefaultSelected(mCurSegment);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("segment", mCurSegment);
	}

	@Override
	public void onSegmentClickListener(View view, int selectedId) {
		// Repeated taps on the selected segment do nothing, so the shown fragment is never
		// replaced with itself.
		if (mCurSegment != selectedId) {
			mCurSegment = selectedId;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment fragment = null;
			switch (selectedId) {
			case 1:
				if (mGoodsFragment == null)
					mGoodsFragment = new FragmentGoodsList(1, mShopId, null, null);
				fragment = mGoodsFragment;
				break;
			case 2:
				if (mCouponFragment == null)
					mCouponFragment = new FragmentCouponList(mShopId);
				fragment = mCouponFragment;
				break;
			default:
				if (mIntroducationFragment == null)
					mIntroducationFragment = new FragmentShopIntroducation(
							mShopId);
				fragment = mIntroducationFragment;
				break;
			}
			// replace removes whatever fragment is in the container, including one restored by the
			// framework after recreation, whose field here stays null until it is created again.
			ft.replace(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

}
