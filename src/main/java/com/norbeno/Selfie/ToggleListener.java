package com.norbeno.Selfie;

import android.widget.CompoundButton;

final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
	private MacroPreference owner;

	ToggleListener(MacroPreference owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// refreshControls sets the box while updating; only the user's clicks edit the macro.
		if (owner.updating)
			return;
		owner.updateStepFromCursor();
		owner.macroModel.setRepeating(owner.currentStep, checked);
		owner.editor.setText(owner.macroModel.toText());
		MacroPreference.selectCurrentStep(owner);
	}
}
