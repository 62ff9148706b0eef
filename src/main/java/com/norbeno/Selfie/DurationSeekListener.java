/*
 * Sets the duration of the macro step under the cursor from a seek bar and rewrites the editor
 * text.
 */
package com.norbeno.Selfie;

import android.widget.SeekBar;

final class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    private MacroPreference owner;

    DurationSeekListener(MacroPreference owner) { this.owner = owner; }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags change the model. Programmatic setProgress calls arrive with fromUser
        // false and are ignored.
        if (fromUser) {
            owner.updateStepFromCursor();
            // Each progress unit is 100, so progress 7 stores a duration of 700.
            owner.macroModel.setDuration(owner.currentStep, progress * 100);
            owner.editor.setText(owner.macroModel.toText());
            MacroPreference.selectCurrentStep(owner);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {}
}
