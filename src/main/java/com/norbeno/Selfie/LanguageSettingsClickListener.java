/*
 * Click handler that opens keyboard settings. It tries an explicit language settings activity in
 * the system settings package, falls back to the generic input method settings action, and shows a
 * long toast if neither can be started.
 */
package com.norbeno.Selfie;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

final class LanguageSettingsClickListener implements View.OnClickListener {
	private SoftKeyboardLauncher launcher;
    
    LanguageSettingsClickListener(SoftKeyboardLauncher launcher) {
    	this.launcher = launcher;
	}
    
    @Override
    public final void onClick(View view) {
		boolean launched = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));
			launcher.startActivity(intent);
			launched = true;
		} catch (ActivityNotFoundException ignored) {
		}
		if (!launched) {
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
				launcher.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(launcher, "Cannot launcher keyboard settings, please do it manually and then come back", Toast.LENGTH_LONG).show();
			}
		}
			
        // Turning focusability off clears the view's focus. The view is then made focusable again,
        // but stays non-focusable in touch mode.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setFocusable(true);
    }
}
