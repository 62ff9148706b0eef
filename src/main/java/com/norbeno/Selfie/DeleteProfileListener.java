package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.File;

/**
 * Deletes the picked saved profile file and refreshes the load and delete lists. The pick itself
 * is not stored.
 */
final class DeleteProfileListener implements Preference.OnPreferenceChangeListener {
	private SoftKeyboardSettings settings;
	private final PreferenceScreen screen;

	DeleteProfileListener(SoftKeyboardSettings settings, PreferenceScreen screen) {
		this.settings = settings;
		this.screen = screen;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		String name = value.toString();
		File profile = new File(settings.getApplicationInfo().dataDir, name + "_profile.json");
		// The toast appears only when the file was really deleted.
		if (profile.delete()) {
			Toast.makeText(settings, "配置文件已删除：" + name, Toast.LENGTH_SHORT).show();
		}
		// The lists are rebuilt even when the delete failed.
		SoftKeyboardSettings.refreshProfileLists(settings, screen);
		// Returning false keeps the picked name out of the preferences.
		return false;
	}
}
