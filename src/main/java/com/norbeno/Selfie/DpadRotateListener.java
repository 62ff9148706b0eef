/*
 * Closes the dialog, then saves the chosen rotation as the string preference pref_key_dpad_rotate.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.DialogInterface;

import com.norbeno.utility.KeyClassifier;

final class DpadRotateListener implements DialogInterface.OnClickListener {

	private final Context context;

	DpadRotateListener(Context context) {

		this.context = context;
	}

	@Override  public final void onClick(DialogInterface dialog, int item) {

		dialog.dismiss();
		// The clicked index picks the same position in pref_dpad_rotate_value, so that array must
		// line up with the shown entries.
		KeyClassifier.putStringPreference(context, "pref_key_dpad_rotate",
context.getResources().getTextArray(R.array.pref_dpad_rotate_value)[item].toString());
	}
}
