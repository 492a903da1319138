/*
 * Shows a searchable, letter-indexed list of car brands and returns the tapped brand's key and
 * value to the caller as the activity result. mBrandLists backs the adapter. It is filled from the
 * CarBrand singleton, loaded on a background thread when the singleton is still empty, and
 * refilled by the search watcher as the user types. Touching a letter on the side bar scrolls to
 * the first brand with that key. The letter also shows briefly in an overlay window that is added
 * to the WindowManager here and removed in onDestroy.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvera.cxtx.R;
import com.obvera.cxtx.ui.phone.adapter.CarBrandAdapter;
import com.obvera.cxtx.unit.CarBrand;
import com.obvera.cxtx.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseCarBrandActivity extends Activity implements AdapterView.OnItemClickListener{
    private Context mContext;
    /**
     * The single list shared with the adapter; it is cleared and refilled in place so
     * notifyDataSetChanged sees the new contents.
     */
    private List<CarBrand.KeyValue> mBrandLists = new ArrayList<CarBrand.KeyValue>();
    private CarBrandAdapter mAdapter;
    private ListView mBrandListView;
    private MyLetterListView mLetterBar;
    private TextView mAlphaOverlayTv;
    private Button mDeleteBtn;
    private EditText mSearchView;

    private static final int MSG_BRAND_LOADING_COMPLETED = 1331;

    /**
     * Runs on the main thread, where the adapter is attached once background loading has finished.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case MSG_BRAND_LOADING_COMPLETED:
                initListview();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city_activity);

        mContext = getApplicationContext();
        initOverlay();
        mBrandListView = (ListView) findViewById(R.id.list_view);
        mBrandListView.setOnItemClickListener(this);
        mLetterBar = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        // ColorDrawable(0) gives the letter bar a fully transparent background.
        mLetterBar.setBackgroundDrawable(new ColorDrawable(0));
        mLetterBar.setOnTouchingLetterChangedListener(new LetteListViewListener());

        mDeleteBtn = (Button) findViewById(R.id.search_deleted);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchView != null)
                    mSearchView.setText("");
            }
        });

        mSearchView = (EditText) findViewById(R.id.search_editor);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering always starts from the singleton's full list, not from the current
                // results, so deleting characters widens the matches again.
                List<CarBrand.KeyValue> allList = CarBrand.getInstance().getBrandArray();
                // 显示删除按钮
                if(mSearchView.getText().toString().trim().equals("")){
                    mDeleteBtn.setVisibility(View.GONE);
                } else {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }

                if(!s.equals("")) {
                    List<CarBrand.KeyValue> tempList = new ArrayList<CarBrand.KeyValue>();
                    for(int i = 0;i < allList.size();i++){
                        CarBrand.KeyValue brand = allList.get(i);
                        // A case-sensitive substring test on the display value; for example,
                        // typing "an" keeps every brand whose value contains "an".
                        if(brand.value.contains(s.toString()))
                            tempList.add(brand);
                    }

                    // When nothing matches, the list is left unchanged, so the previous results
                    // stay on screen instead of an empty list.
                    if(tempList.size() > 0) {
                        mBrandLists.clear();
                        mBrandLists.addAll(tempList);
                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    // The full list is restored only when the sizes differ, which avoids a
                    // needless refresh when it is already complete.
                    if(mBrandLists.size() != allList.size()) {
                        mBrandLists.clear();
                        mBrandLists.addAll(allList);
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initData();
    }

    /**
     * Uses the singleton's cached brands when it has entries. Otherwise it parses the brand data
     * in the background and attaches the adapter later through the handler.
     */
    private void initData() {
        mBrandLists.clear();
        mBrandLists.addAll(CarBrand.getInstance().getBrandArray());

        if(mBrandLists != null && mBrandLists.size() > 0){
            initListview();
        }else{
            loadBrandXml();
        }
    }

    private void initListview(){
        // A fresh adapter over mBrandLists is built on each call, either straight from initData or
        // after loading completes.
        mAdapter = new CarBrandAdapter(mContext,mBrandLists);
        mBrandListView.setAdapter(mAdapter);
    }

    private void loadBrandXml(){
        // 加载xml
        new Thread(){
            @Override
            public void run() {
                // CarBrand.init is given the activity. Once it returns, the list is refilled and
                // the main thread is told to attach the adapter.
                CarBrand.getInstance().init(ChooseCarBrandActivity.this);
                mBrandLists.clear();
                mBrandLists.addAll(CarBrand.getInstance().getBrandArray());
                mHandler.sendEmptyMessage(MSG_BRAND_LOADING_COMPLETED);
            }
        }.start();

    }

    /**
     * The overlay is its own window, not touchable and not focusable, so touches pass through to
     * the list beneath; it starts hidden.
     */
    private void initOverlay() {
        mAlphaOverlayTv = (TextView) LayoutInflater.from(this).inflate(
                R.layout.overlay, null);
        mAlphaOverlayTv.setVisibility(View.GONE);
        mAlphaOverlayTv.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(mAlphaOverlayTv, lp);
    }


    @Override
    protected void onDestroy() {
        // The overlay was added directly to the WindowManager, so it must be removed before the
        // activity's window is torn down.
        if (mAlphaOverlayTv != null) {
            WindowManager windowManager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mAlphaOverlayTv);
        }
        super.onDestroy();
    }

    /**
     * Scrolls to the first brand whose key equals the touched letter, ignoring case, and leaves
     * the position unchanged when no key matches.
     */
    private class LetteListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // 滚动到指定位置
            for (int i = 0; i < mBrandLists.size(); i++) {
                if (mBrandLists.get(i).key.equalsIgnoreCase(s)) {
                    mBrandListView.setSelection(i);
                    break;
                }
            }

            mAlphaOverlayTv.setText(s);
            mAlphaOverlayTv.setVisibility(View.VISIBLE);
            // Cancelling the pending hide before posting it again restarts the timer, so the
            // letter stays visible until 1500 ms after the last letter change.
            mHandler.removeCallbacks(mOverlayThread);

            mHandler.postDelayed(mOverlayThread, 1500);
        }

    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            mAlphaOverlayTv.setVisibility(View.GONE);
        }

    }
    /**
     * One shared instance, posted and removed by reference, which is what lets removeCallbacks
     * cancel the earlier post. Despite its name it starts no thread; it runs on the main thread
     * through mHandler.
     */
    OverlayThread mOverlayThread = new OverlayThread();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check keeps the position within the current, possibly filtered, list.
        if (position >= 0 && position < mBrandLists.size()) {
            Intent intent = new Intent();
            // code carries the brand key and brand carries its display value, read by whichever
            // activity started this one for a result.
            intent.putExtra("code", mBrandLists.get(position).key);
            intent.putExtra("brand", mBrandLists.get(position).value);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
