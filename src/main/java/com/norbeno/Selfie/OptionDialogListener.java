/*
 * Dialog click handler that dismisses the dialog and maps positions 0 to 3 to settings, the input
 * method picker, a layout switch and layout editing. Any other index only dismisses the dialog.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

import com.norbeno.utility.KeyClassifier;

final class OptionDialogListener implements DialogInterface.OnClickListener {
	private GamepadKeyboard owner;
	
	OptionDialogListener(GamepadKeyboard owner) {
		this.owner = owner;
	}
	
	@Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        switch (which) {
		case 0:
			owner.openSettings();
			break;
		case 1:
			KeyClassifier.showInputMethodPicker(owner.getContext());
			break;
		case 2:
			owner.requestLayoutSwitch();
			break;
		case 3:
			owner.toggleLayoutEdit();
			break;
		}
    }
}
