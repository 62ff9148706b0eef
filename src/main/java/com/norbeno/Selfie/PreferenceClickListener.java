/*
 * When its preference is clicked, applies preset number index to the stored settings.
 */
package com.norbeno.Selfie;

import android.preference.Preference;

final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

	private SoftKeyboardSettings settings;
	private final int index;

	PreferenceClickListener(SoftKeyboardSettings settings, int index) {

		this.settings = settings;
		this.index = index;
	}

	@Override  public final boolean onPreferenceClick(Preference preference) {

		SoftKeyboardSettings.applyPreset(settings, index);
		// Returning true tells the preference framework the click was handled.
		return true;
	}
}
