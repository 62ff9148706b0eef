package com.norbeno.Selfie;

import android.view.View;

final class AddStepListener implements View.OnClickListener {
    private MacroPreference owner;

    AddStepListener(MacroPreference owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        ButtonMapping model = owner.macroModel;
        // The step is added by re-parsing the whole text with ",100,0" joined on by "|", not by
        // editing the model in place.
        model.parse(model.toText() + "|" + ",100,0");
        owner.editor.setText(owner.macroModel.toText());
        owner.currentStep = owner.macroModel.size()-1;
        owner.refreshControls();
        MacroPreference.selectCurrentStep(owner);
    }
}
