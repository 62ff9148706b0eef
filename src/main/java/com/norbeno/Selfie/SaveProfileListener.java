package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/**
 * Saves the current settings as "<name>_profile.json" in the app data directory when a profile
 * name is entered, and lists it for loading and deleting.
 */
final class SaveProfileListener implements Preference.OnPreferenceChangeListener {
	private SoftKeyboardSettings settings;
	private final PreferenceScreen screen;

	SaveProfileListener(SoftKeyboardSettings settings, PreferenceScreen screen) {
		this.settings = settings;
		this.screen = screen;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		String name = value.toString();
		if (SoftKeyboardSettings.saveProfile(settings, settings.getApplicationInfo().dataDir,
				name + "_profile.json")) {
			Toast.makeText(settings, "配置文件已保存：" + name, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(settings, "配置文件保存失败：" + name, Toast.LENGTH_LONG).show();
		}
		SoftKeyboardSettings.refreshProfileLists(settings, screen);
		// The name is kept as the current profile name, which export uses too.
		return true;
	}
}
