package com.norbeno.Selfie;

import android.widget.CompoundButton;

final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
	ToggleListener(MacroPreference owner) {
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
	}
}
