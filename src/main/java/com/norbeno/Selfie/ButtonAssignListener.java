package com.norbeno.Selfie;

import android.content.Context;
import android.content.DialogInterface;

import com.norbeno.utility.KeyClassifier;

final class ButtonAssignListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final int buttonIndex;
	
	ButtonAssignListener(Context context, int buttonIndex) {
		super();
		this.context = context;
		this.buttonIndex = buttonIndex;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The tapped row indexes the same choice list shown in the dialog; an out-of-range index
		// saves nothing.
		dialog.dismiss();
		
		CharSequence[] remaps = SoftKeyboardSettings.buildKeyOptions(context, false, false);
		if ((remaps != null) && (which < remaps.length)) {
			// Stores the chosen text under this button's key; for an id with no key,
			// prefKeyForButton returns null.
			KeyClassifier.putStringPreference(
				context, PadButton.prefKeyForButton(buttonIndex),
				remaps[which].toString()
				);
		}
	}
}
