/*
 * Closes the dialog, saves the chosen controller layout as pref_key_keyboard_layout, and clears
 * the custom-layout flag.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.DialogInterface;

import com.norbeno.utility.KeyClassifier;

final class KeyboardLayoutListener implements DialogInterface.OnClickListener {

	private final Context context;

	KeyboardLayoutListener(Context context) {

		this.context = context;
	}

	@Override  public final void onClick(DialogInterface dialog, int
item) {

		dialog.dismiss();
		// The clicked index picks the same position in pref_keyboard_layout_value.
		KeyClassifier.putStringPreference(context, "pref_key_keyboard_layout",
context.getResources().getTextArray(R.array.pref_keyboard_layout_value)[item].toString());
		// Picking from this list always sets pref_key_layout_custom_on to false.
		KeyClassifier.putBooleanPreference(context, "pref_key_layout_custom_on", false);
	}
}
