/*
 * Preference click handler that reapplies the layout with the reset flag, then turns the custom
 * layout switch off and confirms with a short toast.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

final class ResetCustomLayoutListener implements Preference.OnPreferenceClickListener {
    private SoftKeyboardSettings settings;
    private final PreferenceScreen screen;
    private final Context context;

    ResetCustomLayoutListener(SoftKeyboardSettings settings, PreferenceScreen screen,
            Context context) {
        this.settings = settings;
        this.screen = screen;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SoftKeyboardSettings.reapplyLayout(settings, screen, true);
        // If the checkbox is on this screen, it is unchecked so the visible state updates.
        // Otherwise the value is written straight to preferences under the same key.
        CheckBoxPreference checkBox = (CheckBoxPreference) screen.findPreference("pref_key_layout_custom_on");
        if (checkBox != null) checkBox.setChecked(false);
        else KeyClassifier.putBooleanPreference(context, "pref_key_layout_custom_on", false);
        Toast.makeText(context, "完成", Toast.LENGTH_SHORT).show();
        // Returning true marks the click as handled.
        return true;
    }
}
