/*
 * Preference whose click opens a slider dialog for button scale. It passes 15 and 5 to
 * SliderDialog with a default parsed from a string resource, and Integer.valueOf throws
 * NumberFormatException if that resource is not a whole number.
 */
package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceActivity;

public final class ScalePreference extends SliderDialog implements Preference.OnPreferenceClickListener {
	public ScalePreference(PreferenceActivity activity, String key) {
		super(activity, null, key, activity.getString(R.string.pref_scale),
			"按钮太大可能会导致按钮重叠", 15, 5,
			Integer.valueOf(activity.getResources().getString(R.string.pref_default_scale)));
	}
	
	@Override
    public final boolean onPreferenceClick(Preference preference) {
    	show();
    	return true;
    }
}
