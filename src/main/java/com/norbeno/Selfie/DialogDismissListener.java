/*
 * Dialog button listener that ignores clicks, leaving any effect of the press to the dialog's own
 * handling.
 */
package com.norbeno.Selfie;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    DialogDismissListener(HardKeyMapper p) {
        this.owner = p;
    }

    @Override
    public final void onClick(DialogInterface d, int id) {
    }

    private HardKeyMapper owner;
}
