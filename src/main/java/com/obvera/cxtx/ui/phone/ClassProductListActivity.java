/*
 * Shows a product list fragment for one product type and lets the user search within it. The list
 * is either browsed from a category or produced by a system search intent. onCreate picks the
 * mode: an ACTION_SEARCH intent saves the query as a recent suggestion and builds the list with 2
 * as its first argument, while other intents build it with 3 for the type in the extras. The
 * activity runs inside a parent ActivityGroup. In category mode, the back button and back key swap
 * the group's content to ProductClassifyActivity. In search mode, the back button finishes and the
 * key keeps its default handling.
 */
package com.obvera.cxtx.ui.phone;

import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.util.Config;

public class ClassProductListActivity extends FragmentActivity implements View.OnClickListener{
	private FragmentGoodsList mProductListFragment;
	private String mType;
	private String mName;
	private TextView mTitleView;
	private EditText mSearchEdit;
	private Button mSearchBtn;
	private Button mDeleteBtn;
	private Button mBackBtn;
	/**
	 * True when started by a search intent; it switches back handling from group navigation to a
	 * plain finish.
	 */
	private boolean mComeSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_product_list);
		// name replaces the title only when the extra is present; a search start overrides it with
		// the search title.
		mType = getIntent().getStringExtra("type");
		mName = getIntent().getStringExtra("name");
		mTitleView = (TextView) findViewById(R.id.title_text);
		if(mName != null)
			mTitleView.setText(mName);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		// 初始化按钮
		mSearchBtn = (Button) findViewById(R.id.search_btn);
		mDeleteBtn = (Button) findViewById(R.id.search_deleted);
		mSearchBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);

		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 显示删除按钮
				if(mSearchEdit.getText().toString().trim().equals("")){
					mDeleteBtn.setVisibility(View.GONE);
				} else {
					mDeleteBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Intent intent = getIntent();
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	mComeSearch = true;
	    	mTitleView.setText(getString(R.string.search_product));
	        doSearchQuery(intent);
	    } else {
	    	// 加载列表
			mProductListFragment = new FragmentGoodsList(3, null,mType,null);
	    }
		// 加载fragment
		if (savedInstanceState == null) {
			// Added only on first creation; on recreation the fragment manager has already
			// restored one.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragemnt_container, mProductListFragment);
			ft.commit();
		} else {
			// On recreation the framework restores the list that was shown; searches go to it.
			mProductListFragment = (FragmentGoodsList) getSupportFragmentManager().findFragmentById(R.id.fragemnt_container);
		}
	}

	private void doSearchQuery(Intent intent) {
	    // 获取搜索词
	    String query = intent.getStringExtra(SearchManager.QUERY);
        // The query is saved under the "SuggestionProvider" authority with mode 1, so it can
        // appear in later search suggestions.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "SuggestionProvider", 1);
        suggestions.saveRecentQuery(query, null);
	    // 加载列表
		mProductListFragment = new FragmentGoodsList(2, null,mType,query);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		/**
		 * 搜索
		 */
		case R.id.search_btn:
			// 隐藏输入法
			Config.hideSoftInputKeyboard(ClassProductListActivity.this);
			String query = mSearchEdit.getText().toString().trim();
			// Queries that are blank after trimming are ignored; otherwise the list already shown
			// runs the search in place.
			if(!query.equals("")){
				if(mProductListFragment != null){
					mProductListFragment.search(query);
				} else {
					mProductListFragment = new FragmentGoodsList(2, null,mType,query);
				}
			}
			break;

		case R.id.search_deleted:
			if(mSearchEdit != null)
				mSearchEdit.setText("");
			break;
		case R.id.back_btn:
			if(mComeSearch)
				finish();
			else
				back();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key in category mode so the group shows the classify screen instead of
		// closing; in search mode the key keeps its default behaviour.
		if(keyCode == KeyEvent.KEYCODE_BACK && !mComeSearch){
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 回退上一级
	private void back(){
		// FLAG_ACTIVITY_SINGLE_TOP asks to reuse the classify screen if it is already on top
		// rather than create another.
		Intent intent = new Intent(getParent(), ProductClassifyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openActivityInGroup("mall", intent);
	}

	// 在一个ActivityGroup中打开子Activity
	private void openActivityInGroup(String id, Intent intent){
		// getParent() must be an ActivityGroup whose window holds this container. Every child
		// activity is removed before the new one starts under the given id, so the group hosts one
		// child at a time.
		LinearLayout container = (LinearLayout) ((ActivityGroup) getParent())
				.getWindow().findViewById(R.id.home_activitygroup_container);
		((ActivityGroup) getParent()).getLocalActivityManager().removeAllActivities();
		container.removeAllViews();
		View view = ((ActivityGroup) getParent()).getLocalActivityManager()
				.startActivity(id, intent).getDecorView();
		container.addView(view);
	}
}
