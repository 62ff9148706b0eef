/*
 * Preference whose click opens a slider dialog for transparency. It passes 255 and 32 to
 * SliderDialog with a default parsed from a string resource, and Integer.valueOf throws
 * NumberFormatException if that resource is not a whole number.
 */
package com.norbeno.Selfie;

import android.preference.Preference;
import android.preference.PreferenceActivity;

public final class TransparencyPreference extends SliderDialog implements Preference.OnPreferenceClickListener {
	public TransparencyPreference(PreferenceActivity activity, String key) {
		super(activity, null, key, activity.getString(R.string.pref_transparency),
			"启用半透明可能会影响性能", 255, 32,
			Integer.valueOf(activity.getResources().getString(R.string.pref_default_transparency)));
	}
	
	@Override
    public final boolean onPreferenceClick(Preference preference) {
    	show();
    	return true;
    }
}
