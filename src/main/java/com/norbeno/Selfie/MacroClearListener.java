/*
 * Neutral Clear button of the macro dialog: it empties the macro text, so saveMacro removes the
 * stored key instead of writing a value.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

final class MacroClearListener implements DialogInterface.OnClickListener {
	private MacroPreference host;
	
	MacroClearListener(MacroPreference host) {
		this.host = host;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		host.macroText = "";
		
		// save settings immediately
		MacroPreference.saveMacro(host, host.settings, host.prefKey);
	}
}
