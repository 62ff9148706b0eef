/*
 * Opens a list dialog on the owner's settings context, filled from the pref_key_list_entry array.
 * The chosen row is handled by an AxisPickerListener that gets this listener.
 */
package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.view.View;

final class AddButtonListener implements View.OnClickListener {
    final MacroPreference owner;

    AddButtonListener(MacroPreference owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.settings);
        builder.setItems(R.array.pref_key_list_entry, new AxisPickerListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
