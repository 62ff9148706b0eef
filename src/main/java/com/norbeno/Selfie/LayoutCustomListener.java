package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Ticking the custom layout box writes the current style's button positions as the starting
 * custom positions; unticking clears them.
 */
final class LayoutCustomListener implements Preference.OnPreferenceChangeListener {
	private SoftKeyboardSettings settings;
	private final PreferenceScreen screen;

	LayoutCustomListener(SoftKeyboardSettings settings, PreferenceScreen screen) {
		this.settings = settings;
		this.screen = screen;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object value) {
		// The flag is the inverse of the new state: true when the box is unticked, the case that
		// clears the positions.
		SoftKeyboardSettings.reapplyLayout(settings, screen, !((Boolean) value).booleanValue());
		// true lets the new tick state be stored.
		return true;
	}
}
