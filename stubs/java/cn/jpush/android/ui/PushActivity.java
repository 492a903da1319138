package cn.jpush.android.ui;

import android.app.Activity;

/** Stand-in for the push SDK's rich-message screen (only its class is named; no push reaches it). */
public class PushActivity extends Activity {
}
