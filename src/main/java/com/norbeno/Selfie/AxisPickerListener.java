package com.norbeno.Selfie;

import android.content.DialogInterface;

final class AxisPickerListener implements DialogInterface.OnClickListener {
	AxisPickerListener(AddButtonListener owner) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
