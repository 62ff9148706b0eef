package com.norbeno.Selfie;

import android.content.Context;
import android.preference.Preference;

final class LoadProfileListener implements Preference.OnPreferenceChangeListener {
	LoadProfileListener(SoftKeyboardSettings settings, Context context) {
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		return true;
	}
}
