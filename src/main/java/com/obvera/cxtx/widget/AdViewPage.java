/*
 * Turns a ViewPager into a self-advancing carousel. Once a non-null adapter is set, a main-looper
 * Handler moves to the next page every 5000 ms, and each message re-posts itself so the cycle
 * keeps running. A touch down in either touch callback removes the pending message 1, and a touch
 * up posts it again, so pages hold still while a finger is down. stopAutoSwitch and
 * resumeAutoSwitch let the host pause and restart the same loop.
 */
package com.obvera.cxtx.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AdViewPage extends ViewPager {
    public Handler mHandler;
    
    /**
     * Advances one page and wraps with modulo, so with 3 pages index 2 becomes (2+1)%3 = 0. The
     * count check keeps an empty adapter from dividing by zero.
     */
    private void switchAD() {
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
        }
    }
    
    public AdViewPage(Context context) {
        super(context);
        // Every message with code 1 switches the page and then schedules the next one, which is
        // what keeps the rotation going.
        mHandler = new Handler(context.getMainLooper()) {
            public void handleMessage(Message m) {
                switchAD();
                AdViewPage.this.mHandler.sendEmptyMessageDelayed(1, 5000);
            }
        };
    }

    public AdViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(context.getMainLooper()) {
            public void handleMessage(Message m) {
                switchAD();
                AdViewPage.this.mHandler.sendEmptyMessageDelayed(1, 5000);
            }
        };
    }
    
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // Starts the loop, while a null adapter leaves it stopped.
            mHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mHandler != null && getAdapter() != null) {
                mHandler.removeMessages(1);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mHandler != null && getAdapter() != null) {
                mHandler.sendEmptyMessageDelayed(1, 5000);
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
    
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (mHandler != null && getAdapter() != null) {
                mHandler.removeMessages(1);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mHandler != null && getAdapter() != null) {
                mHandler.sendEmptyMessageDelayed(1, 5000);
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Removes pending switches, so no further page change happens until resumeAutoSwitch or a
     * touch up posts message 1 again.
     */
    public void stopAutoSwitch() {
        if (mHandler != null && getAdapter() != null) {
            mHandler.removeMessages(1);
        }
    }
    
    public void resumeAutoSwitch() {
        if (mHandler != null && getAdapter() != null) {
            mHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }
}
