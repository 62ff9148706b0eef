/*
 * Dialog button handler for the macro dialog whose click does nothing, so macroText and the saved
 * macro stay as they were.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

final class CancelMacroListener implements DialogInterface.OnClickListener {
    private MacroPreference owner;

    CancelMacroListener(MacroPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
