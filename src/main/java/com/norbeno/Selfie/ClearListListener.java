/*
 * Dialog click handler: the clicked index picks a button id from the shared list, and that
 * button's preference is saved as 0 through KeyEventSender. The list is then emptied, which also
 * empties the caller's list because it is the same object.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ClearListListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final ArrayList<Integer> buttonList;
	
	ClearListListener(Context context, ArrayList<Integer> codeList) {
		super();
		this.context = context;
		buttonList = codeList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		int remapButton = buttonList.get(which);
		
		KeyEventSender.saveButtonX(context, PadButton.prefKeyForButton(remapButton), 0);
		buttonList.clear();
	}
}
