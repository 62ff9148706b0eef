package com.norbeno.Selfie;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.norbeno.utility.GetFileView;
import com.norbeno.utility.KeyClassifier;

/**
 * Opens the file picker for a ".fun" profile. The picked path comes back to
 * SoftKeyboardSettings.onActivityResult with request code 1.
 */
final class ImportProfileListener implements Preference.OnPreferenceClickListener {
	private SoftKeyboardSettings settings;
	private final Context context;

	ImportProfileListener(SoftKeyboardSettings settings, Context context) {
		this.settings = settings;
		this.context = context;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(context, GetFileView.class);
		intent.putExtra("fileType", new FunFileFilter());
		// The picker opens in the folder of the last pick, at first in /sdcard where export writes.
		intent.putExtra("startDir", KeyClassifier.getStringPreference(context, "last_dir", "/sdcard"));
		settings.startActivityForResult(intent, 1);
		return true;
	}
}
