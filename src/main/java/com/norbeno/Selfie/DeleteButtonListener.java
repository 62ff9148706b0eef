/*
 * Removes the last code from the macro step under the editor cursor, then rewrites the editor text
 * and reselects that step.
 */
package com.norbeno.Selfie;

import android.view.View;

final class DeleteButtonListener implements View.OnClickListener {
    private MacroPreference owner;

    DeleteButtonListener(MacroPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // currentStep is synced with the cursor first, so the removal hits the step the user is
        // on.
        owner.updateStepFromCursor();
        owner.macroModel.removeLastCode(owner.currentStep);
        owner.editor.setText(owner.macroModel.toText());
        MacroPreference.selectCurrentStep(owner);
    }
}
