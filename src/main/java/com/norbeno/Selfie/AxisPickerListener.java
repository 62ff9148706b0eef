package com.norbeno.Selfie;

import android.content.DialogInterface;

final class AxisPickerListener implements DialogInterface.OnClickListener {
	private AddButtonListener owner;

	AxisPickerListener(AddButtonListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The list shows pref_key_list_entry; the same index in pref_key_list_value is the code.
		MacroPreference preference = owner.owner;
		String code = preference.settings.getResources()
				.getStringArray(R.array.pref_key_list_value)[which];
		// The step is taken from the cursor first, so the code joins the step being edited rather
		// than a stale one.
		preference.updateStepFromCursor();
		preference.macroModel.addCode(preference.currentStep, code);
		// The editor text is rebuilt from the model after every added code.
		preference.editor.setText(preference.macroModel.toText());
		MacroPreference.selectCurrentStep(preference);
	}
}
