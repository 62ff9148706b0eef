/*
 * Preference click handler that saves the current profile: it reads the profile name stored under
 * "pref_key_save_profile", appends ".fun", has SoftKeyboardSettings.saveProfile write it into
 * /sdcard and reports the outcome in a toast.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

final class SaveProfileClickListener implements Preference.OnPreferenceClickListener {
    private final Context context;

    SaveProfileClickListener(SoftKeyboardSettings settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // When no name is stored, the pref_default_save_profile string is used instead; a stored
        // name "game" becomes "game.fun", written as /sdcard/game.fun.
        String fileName = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pref_key_save_profile", this.settings.getString(R.string.pref_default_save_profile)) + ".fun";
        if (SoftKeyboardSettings.saveProfile(this.settings, "/sdcard", fileName)) {
        	Toast.makeText(
                this.context,
                "\u914d\u7f6e\u6587\u4ef6\u5df2\u4fdd\u5b58\u5230 /sdcard/" + fileName, 
                Toast.LENGTH_SHORT).show();
        } else {
            // The failure message stays up longer than the success one.
            Toast.makeText(this.context, "Problem saving profile to /sdcard/" + fileName, Toast.LENGTH_LONG).show();
        }
        // Returning true marks the click as handled whether or not the save worked.
        return true;
    }

    private SoftKeyboardSettings settings;
}
