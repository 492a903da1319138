/*
 * Shows a progress dialog that the back key cannot cancel, with a Cancel button that only sets a
 * flag for callers to poll through isCancelled. Because show clears the flag, each new display
 * starts uncancelled.
 */
package com.obvera.cxtx.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvera.cxtx.R;

public class MyProgressDialog extends ProgressDialog{
    
    private boolean mCancel = false;
    
    public MyProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setButton(context.getString(R.string.cancel), new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCancel = true;
            }
        });
    }
    
    public boolean isCancelled() {
        return mCancel;
    }

    public void show() {
        mCancel = false;
        super.show();
    }
    
}
