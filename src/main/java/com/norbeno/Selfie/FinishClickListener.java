/*
 * Click handler that asks KeyClassifier to show the soft keyboard for the activity's focused view.
 * It finishes the activity only when that call returns true.
 */
package com.norbeno.Selfie;

import android.app.Activity;
import android.view.View;

import com.norbeno.utility.KeyClassifier;

final class FinishClickListener implements View.OnClickListener {
	private SoftKeyboardLauncher launcher;
	private final Activity activity;
    
    FinishClickListener(SoftKeyboardLauncher launcher, Activity activity) {
    	this.launcher = launcher;
		this.activity = activity;
	}
    
    @Override
    public final void onClick(View view) {
        if (KeyClassifier.showSoftKeyboard(activity, activity.getCurrentFocus(), true))
            activity.finish();
    }
}
