package cn.jpush.android.api;

import android.app.ListActivity;

/** Stand-in for the push SDK's instrumented list activity base (only its class is looked at). */
public class InstrumentedListActivity extends ListActivity {
}
