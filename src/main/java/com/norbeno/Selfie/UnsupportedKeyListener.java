/*
 * Key listener for a key-capture dialog that records the pressed key's code on the owning
 * HardKeyMapper. Home, Back and Menu are refused instead: they clear the captured code to 0 and
 * show a toast naming the key. Every key is consumed, so none reaches the dialog's default
 * handling and Back does not close it.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

final class UnsupportedKeyListener implements DialogInterface.OnKeyListener {
    private final Context context;

    UnsupportedKeyListener(HardKeyMapper owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                // Alt+Back is handled like any other key
                if (keyCode != KeyEvent.KEYCODE_BACK || !event.isAltPressed()) {
                    // Only the down event resets the code and shows the toast; the matching up
                    // event is still consumed by the return below.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        HardKeyMapper.setCapturedKeyCode(this.owner, 0);
                        // Back gets a fixed label, while Home and Menu are named through
                        // HardKeyMapper.labelFor with the owner's label and value tables.
                        Toast.makeText(this.context, "[" + (keyCode == KeyEvent.KEYCODE_BACK ? "\u8fd4\u56de" : HardKeyMapper.labelFor(keyCode, this.owner.keyLabels, this.owner.keyValues, false)) + "] \u4e0d\u652f\u6301", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            default:
                // Requiring repeat count 0 stores a held key once, on its first down event; up
                // events never change the captured code.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    HardKeyMapper.setCapturedKeyCode(this.owner, keyCode);
                }
                return true;
        }
    }

    private HardKeyMapper owner;
}
