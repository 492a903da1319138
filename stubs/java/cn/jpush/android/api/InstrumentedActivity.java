package cn.jpush.android.api;

import android.app.Activity;

/** Stand-in for the push SDK's instrumented activity base (only its class is looked at). */
public class InstrumentedActivity extends Activity {
}
