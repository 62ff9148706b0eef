package com.norbeno.Selfie;

import android.content.Context;
import android.preference.Preference;

final class ImportProfileListener implements Preference.OnPreferenceClickListener {
	ImportProfileListener(SoftKeyboardSettings settings, Context context) {
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		return true;
	}
}
