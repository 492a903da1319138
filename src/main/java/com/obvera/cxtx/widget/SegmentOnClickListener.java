/*
 * Receives the clicked SegementBar button and its index: 0, 1 or 2.
 */
package com.obvera.cxtx.widget;

import android.view.View;

public interface SegmentOnClickListener {
    public void onSegmentClickListener(View v, int id);
}
