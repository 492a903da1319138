/*
 * Shows a coupon list fragment inside a screen hosted by an ActivityGroup. A filter icon pops up a
 * menu of coupon types and passes the chosen index to the fragment. Back, by button or key, swaps
 * the group's content to the mall screen instead of finishing this activity.
 */
package com.obvera.cxtx.ui.phone;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvera.cxtx.R;
import com.obvera.cxtx.widget.ActionItem;
import com.obvera.cxtx.widget.QuickAction;

public class MallLookCouponActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * 优惠券列表Fragment
	 */
	private FragmentCouponList mCouponFragment;
	/**
	 * 筛选按钮
	 */
	private ImageView mFliterBtn;
	/**
	 * 返回按钮
	 */
	private Button mBackBtn;
	/**
	 * 顶部标题布局
	 */
	private RelativeLayout mTitleLayout;
	/**
	 * 弹出菜单
	 */
	private QuickAction mPopUpMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_look_coupon);
		
		mFliterBtn = (ImageView) findViewById(R.id.icon_filter);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		
		mBackBtn.setOnClickListener(this);
		mFliterBtn.setOnClickListener(this);
		
		//初始化Fragment
		if (savedInstanceState == null) {
			// Added only on a fresh start, so a recreated activity does not put a second list over
			// the restored one.
			mCouponFragment = new FragmentCouponList(null);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragemnt_container, mCouponFragment);
			transaction.commit();
		} else {
			// On recreation the framework restores the list that was shown; filtering goes to it.
			mCouponFragment = (FragmentCouponList) getSupportFragmentManager().findFragmentById(R.id.fragemnt_container);
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back_btn: {
			back();
			break;
		}
		case R.id.icon_filter: {
			createPopupWindow();
			break;
		}
		}
	}
	
	/**
	 * 弹出窗口
	 */
	private void createPopupWindow() {
		
		// A new menu anchored to the title bar is built on every tap and kept in mPopUpMenu so the
		// chosen item's listener can dismiss it.
		mPopUpMenu = new QuickAction(mTitleLayout);
		String[] filterArray = getResources().getStringArray(R.array.coupons_type);
		// One item with a transparent icon per entry of the coupons_type array; the entry's
		// position becomes the filter index, e.g. the third entry sends 2.
		for (int i = 0; i < filterArray.length; i++) {
			ActionItem acItem = new ActionItem();
			acItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
			acItem.setTitle(filterArray[i]);
			acItem.setOnClickListener(new OnFilterClickListener(i));
			mPopUpMenu.addActionItem(acItem);
		}
		mPopUpMenu.show();
	}
	
	/**
	 * Holds the menu position it was created for; when tapped it filters the current fragment by
	 * that position and closes the menu.
	 */
	class OnFilterClickListener implements View.OnClickListener {
		
		int item;
		public OnFilterClickListener(int item) {
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			//设置优惠券列表项
			if (mCouponFragment != null) {
				mCouponFragment.filterList(item);
			}
			if (mPopUpMenu != null) {
				mPopUpMenu.dismiss();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Returning true consumes the back key, so the default finish never runs and
			// navigation goes through back().
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void back() {
		// The mall screen is started in the parent group's local activity manager under the id
		// mall, with FLAG_ACTIVITY_SINGLE_TOP.
		Intent intent = new Intent(getParent(), CXTXMallActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("mall", intent);
	}
	
	/**
	 * Replaces everything the parent group shows: its local activities are removed, the container
	 * is emptied, then the new activity is started under the given id and its decor view becomes
	 * the container's only child. getParent() must be an ActivityGroup whose window has that
	 * container.
	 */
	private void openActivityInGroup(String index, Intent intent) {
		LinearLayout contrainer = (LinearLayout) ((ActivityGroup)getParent()). 
		                     getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup)getParent()).getLocalActivityManager().removeAllActivities();    
		contrainer.removeAllViews();
		View childView = ((ActivityGroup)getParent()).getLocalActivityManager().startActivity(index, intent).getDecorView();
		contrainer.addView(childView);
	}
}
