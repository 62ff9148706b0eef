/*
 * Click handler that opens the input method picker through KeyClassifier, so the user can switch
 * keyboards from this activity.
 */
package com.norbeno.Selfie;

import android.app.Activity;
import android.view.View;

import com.norbeno.utility.KeyClassifier;

final class HelpClickListener implements View.OnClickListener {
	private SoftKeyboardLauncher launcher;
	private final Activity activity;
    
    HelpClickListener(SoftKeyboardLauncher launcher, Activity activity) {
    	this.launcher = launcher;
		this.activity = activity;
	}
    
    @Override
    public final void onClick(View view) {
        KeyClassifier.showInputMethodPicker(activity);
    }
}
