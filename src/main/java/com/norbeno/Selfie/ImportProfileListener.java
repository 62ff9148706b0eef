package com.norbeno.Selfie;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.norbeno.utility.GetFileView;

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
		// putExtra takes the filter as Serializable or Parcelable, so FunFileFilter has to stay
		// one of them.
		intent.putExtra("fileType", new FunFileFilter());
		settings.startActivityForResult(intent, 1);
		// true marks the click as handled.
		return true;
	}
}
