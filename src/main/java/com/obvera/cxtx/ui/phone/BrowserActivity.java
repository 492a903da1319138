/*
 * A small in-app browser, opened with "url" and "title" extras. mUrlHistory holds its own history,
 * with mIndex pointing at the page shown. Links that look like web pages load in the WebView and
 * are pushed onto this history after forward entries are dropped. Other links go to an external
 * ACTION_VIEW app, at most once per second. The back, forward and stop/reload buttons move mIndex
 * and load from the list, not from the WebView's own history. An empty title hides the title bar
 * and the menu bar.
 */
package com.obvera.cxtx.ui.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvera.cxtx.R;

import java.util.LinkedList;

public class BrowserActivity extends Activity implements View.OnClickListener {
    private WebView mBrowser;
    private TextView mTitleView;
    private ImageView mBackBtn;
    private ImageView mStopBtn;
    private ImageView mFawordBtn;
    private ProgressBar mProgressBar;
    /**
     * True means the stop button stops loading. False means it reloads the current entry.
     */
    private boolean mStopBtnState = true;
    private String mUrl;
    /**
     * The index in mUrlHistory of the page shown. Entries after it are forward pages.
     */
    private int mIndex;
    private String mTitle;
    private Button mReturnBtn;
    private RelativeLayout mTitleLayout;
    private LinearLayout mMenuBar;
    private LinkedList<String> mUrlHistory = new LinkedList<String>();
    /**
     * Time in milliseconds of the last external launch. It starts at 0, so the first launch always
     * passes the one-second check.
     */
    long time;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        mUrl = this.getIntent().getStringExtra("url");
        mUrlHistory.add(mUrl);
        mIndex = 0;
        mTitle = this.getIntent().getStringExtra("title");
        // 标题为空时隐藏标题栏
        mTitleLayout = (RelativeLayout) findViewById(R.id.browser_ralt_title);
        // A "title" extra must be present, because getStringExtra returns null when it is absent.
        if (mTitle.equals("")) {
            // Zero-size layout params collapse the title bar.
            mTitleLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        } else {
            mTitleView = (TextView) findViewById(R.id.browser_title);
            mTitleView.setText(mTitle+"");
            mBackBtn = (ImageView) findViewById(R.id.browser_btn_back);
            mBackBtn.setOnClickListener(this);
            // Back and forward exist only when there is a title, and they start disabled because
            // the history holds a single entry. The WebViewClient null-checks both.
            mBackBtn.setEnabled(false);
            mFawordBtn = (ImageView) findViewById(R.id.browser_btn_faword);
            mFawordBtn.setOnClickListener(this);
            mFawordBtn.setEnabled(false);
            
        }
        mReturnBtn = (Button) findViewById(R.id.back_btn);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BrowserActivity.this.finish();
			}
		});
        mBrowser = (WebView) findViewById(R.id.browser_view);
        mProgressBar = (ProgressBar) findViewById(R.id.browser_loading);
        mProgressBar.setMax(100);
        
        mBrowser.setWebViewClient(new WebViewClient(){
           
            public boolean shouldOverrideUrlLoading(WebView view, String url)  
            {  
                  if ( url.endsWith( ".html")  
                                 || url.endsWith( ".jsp")  
                                 || url.endsWith( ".htm")  
                                 || url.endsWith( ".asp")  
                                 || url.endsWith( ".php")  
                                 || url.endsWith( ".shtml")  
                                 || url.endsWith( ".aspx")  
                                 || url.endsWith( "/index")  
                                 || url.endsWith( "/login")  
                                 || url.endsWith( ".com/")  
                                 || url.endsWith( ".cn/")  
                                 || url.endsWith( ".org/")  
                                 || url.endsWith( ".net/")  
                                 || url. indexOf("." ,url.length() -7 )==-1 ){
                        mProgressBar.setVisibility(View.VISIBLE);
                        // A progress of 10 is shown at once, before the WebChromeClient reports
                        // any.
                        mProgressBar.setProgress(10);
                        view.loadUrl(url);
                        mStopBtn.setImageResource(R.drawable.bottom_bar_icon_stop);
                        mStopBtnState = true;
                        
                        //浏览历史
                        mIndex++;
                        // i is not incremented, because each remove shifts the next forward entry
                        // down to index mIndex.
                        for (int i = mIndex; i < mUrlHistory.size();) {
                            mUrlHistory.remove(i);
                            if (mFawordBtn != null) {
                                mFawordBtn.setEnabled(false);
                            }
                        }
                        mUrlHistory.add(url);
                        if (mUrlHistory.size() >= 2 && mBackBtn != null) {
                            mBackBtn.setEnabled(true);
                        }
                        return true;  
                     }
                  
                  else{
                        //不符合网页后缀，交给外部应用打开
                        long now = System. currentTimeMillis();
                        // Calls within 1000 ms of the last launch are swallowed but still return
                        // true.
                        if (now - time > 1000) { // 此处设定为1 秒。 
                              Uri uri=Uri.parse(url);  
                              Intent intent =new Intent(Intent. ACTION_VIEW , uri); 
                              try {
                                    startActivity(intent); 
                              } catch (ActivityNotFoundException e) {
                                    // 没有能打开该链接的外部应用
                                    e.printStackTrace();
                              }
                              // The timestamp is updated even when no app could open the link.
                              time = now;
                        }
                        // Both branches return true, so the WebView never loads a link by itself.
                        // The first branch loads it explicitly.
                        return true;  
                  }
            }
        });
        
        mBrowser.setWebChromeClient(new WebChromeClient(){
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden and the stop button turns into reload. Any lower value
                // shows the bar again.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                    mStopBtn.setImageResource(R.drawable.bottom_bar_icon_update);
                    mStopBtnState = false;
                } else {
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        // The settings are applied before the initial loadUrl.
        mBrowser.getSettings().setBuiltInZoomControls(true);
        mBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mBrowser.getSettings().setJavaScriptEnabled(true);
        mBrowser.loadUrl(mUrl);  
        mStopBtn = (ImageView) findViewById(R.id.browser_btn_stop);
        mStopBtn.setOnClickListener(this);

        mMenuBar = (LinearLayout) findViewById(R.id.browser_menu);
        if (mTitle.equals("")) {
            mMenuBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.browser_btn_back:
            // For example, with [A,B] and mIndex 1, back moves to 0, loads A, enables forward and
            // disables back.
            if (mIndex > 0) {
                mIndex--;
            }
            if (mIndex >= 0 &&  mIndex < mUrlHistory.size()) {
                mBrowser.loadUrl(mUrlHistory.get(mIndex));
                mStopBtn.setImageResource(R.drawable.bottom_bar_icon_stop);
                mStopBtnState = true;
                mFawordBtn.setEnabled(true);
            }
            if (mIndex == 0) {
                mBackBtn.setEnabled(false);
            }
            break;
        case R.id.browser_btn_stop:
            if (mBrowser != null) {
                if (mStopBtnState) {
                    mBrowser.stopLoading();
                    mStopBtn.setImageResource(R.drawable.bottom_bar_icon_update);
                    mStopBtnState = false;
                } else {
                    // Reloads the page at mIndex, the one shown.
                    if (mUrlHistory != null && mUrlHistory.size() > 0) {
                        mStopBtn.setImageResource(R.drawable.bottom_bar_icon_stop);
                        mStopBtnState = true;
                        mBrowser.loadUrl(mUrlHistory.get(mIndex));
                    }
                }
            }
            break;
        case R.id.browser_btn_faword:
            // For example, with [A,B,C] and mIndex 0, forward moves to 1, loads B and stays
            // enabled until mIndex reaches 2.
            if (mIndex < mUrlHistory.size()) {
                mIndex++;
            }
            if (mIndex >= 0 && mIndex < mUrlHistory.size()) {
                mStopBtn.setImageResource(R.drawable.bottom_bar_icon_stop);
                mStopBtnState = true;
                mBrowser.loadUrl(mUrlHistory.get(mIndex));
                mBackBtn.setEnabled(true);
            }
            if (mIndex == mUrlHistory.size() - 1) {
                mFawordBtn.setEnabled(false);
            }
        // The forward case falls through to here, and this case only breaks.
        default:
            break;
        }
    }
}
