/*
 * Dialog click handler that closes the dialog and passes the chosen index to the host's macro
 * controller, storing it first and then applying it.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

final class ChoiceDialogListener implements DialogInterface.OnClickListener {
	private GamepadKeyboard owner;
	
	ChoiceDialogListener(GamepadKeyboard owner) {
		this.owner = owner;
	}
	
	@Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.macroController.setChoice(which);
    	owner.macroController.applyChoice(which);
    }
}
