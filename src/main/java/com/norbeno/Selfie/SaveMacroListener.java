/*
 * Copies the editor text into the owner's macroText and then stores it with saveMacro under the
 * owner's preference key.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

final class SaveMacroListener implements DialogInterface.OnClickListener {
    private MacroPreference owner;

    SaveMacroListener(MacroPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // macroText must be set before saveMacro, which receives the whole owner.
        owner.macroText = owner.editor.getText().toString();
        MacroPreference.saveMacro(owner, owner.settings, owner.prefKey);
    }
}
