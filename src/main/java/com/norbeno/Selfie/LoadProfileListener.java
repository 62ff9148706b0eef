package com.norbeno.Selfie;

import android.content.Context;
import android.preference.Preference;

/**
 * Loads the picked saved profile. The list is only a chooser, so the pick itself is not stored.
 */
final class LoadProfileListener implements Preference.OnPreferenceChangeListener {
	private SoftKeyboardSettings settings;
	private final Context context;

	LoadProfileListener(SoftKeyboardSettings settings, Context context) {
		this.settings = settings;
		this.context = context;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		SoftKeyboardSettings.loadNamedProfile(settings, context, value.toString());
		// Returning false is what keeps the picked name out of the preferences.
		return false;
	}
}
