/*
 * Handles Bluez IME input broadcasts for the keyboard reached through owner.owner. It ignores any
 * broadcast whose session id extra is not com.norbeno.Selfie. Directional changes go to
 * onDpadAxis. Key presses are recorded with saveHardKeyMapping and replayed through sendKey.
 */
package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

final class BluezInputReceiver extends BroadcastReceiver {
    private BluezConnection owner;

    BluezInputReceiver(BluezConnection owner) { this.owner = owner; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && "com.norbeno.Selfie".equals(intent.getStringExtra("com.hexad.bluezime.sessionid"))) {
            if (intent.getAction().equals("com.hexad.bluezime.directionalchange")) {
                int state = intent.getIntExtra("value", 0);
                // A missing direction extra yields 0x64, which is passed on unchanged.
                int dir = intent.getIntExtra("direction", 0x64);
                owner.owner.onDpadAxis(dir, state);
            } else if (intent.getAction().equals("com.hexad.bluezime.keypress")
                    && (!intent.getBooleanExtra("emulated", false) || !owner.owner.analogOn)) {
                // Reached for non-emulated presses, and for emulated ones only while analogOn is
                // false.
                int keyCode = intent.getIntExtra("key", 0);
                int action = intent.getIntExtra("action", 0x64);
                owner.owner.saveHardKeyMapping(action, keyCode);
                // Down presses the key. Up releases it and then clears the hard key. Any other
                // action value is recorded by saveHardKeyMapping but sends nothing.
                if (action == KeyEvent.ACTION_DOWN) owner.owner.sendKey(keyCode, 0, true, false, false, false);
                else if (action == KeyEvent.ACTION_UP) {
                    owner.owner.sendKey(keyCode, 0, false, false, false, false);
                    owner.owner.clearHardKey();
                }
            }
        }
    }
}
