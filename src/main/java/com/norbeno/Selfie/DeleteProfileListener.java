package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceScreen;

final class DeleteProfileListener implements Preference.OnPreferenceChangeListener {
	DeleteProfileListener(SoftKeyboardSettings settings, PreferenceScreen screen) {
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		return true;
	}
}
