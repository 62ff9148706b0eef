/*
 * Click handler that forwards every click to the host's scheduleKeyboardToggle.
 */
package com.norbeno.Selfie;

import android.view.View;

final class MainClickListener implements View.OnClickListener {
	private GamepadKeyboard owner;
	
	MainClickListener(GamepadKeyboard owner) {
		this.owner = owner;
	}
	
	@Override
    public final void onClick(View view) {
    	owner.scheduleKeyboardToggle();
    }
}
