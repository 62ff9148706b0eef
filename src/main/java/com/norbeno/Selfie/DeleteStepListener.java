/*
 * Drops the final step of the macro by rebuilding its "|"-joined text without the last part. It
 * then re-parses the text and makes the new last step current.
 */
package com.norbeno.Selfie;

import android.view.View;

final class DeleteStepListener implements View.OnClickListener {
    private MacroPreference owner;

    DeleteStepListener(MacroPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        StringBuilder newtext = new StringBuilder("");
        ButtonMapping model = owner.macroModel;
        if (model.parts != null) {
            int last = model.parts.length - 1;
            // Part 0 is always kept, so a one-part macro is unchanged. With parts {a, b, c}, last
            // is 2 and the new text is "a|b".
            newtext.append(model.parts[0]);
            for (int i = 1; i < model.parts.length; i++) {
                if (i != last) newtext.append("|" + model.parts[i]);
            }
        }
        model.parse(newtext.toString());
        owner.editor.setText(owner.macroModel.toText());
        owner.currentStep = owner.macroModel.size()-1;
        owner.refreshControls();
        MacroPreference.selectCurrentStep(owner);
    }
}
