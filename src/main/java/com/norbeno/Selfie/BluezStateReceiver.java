/*
 * Keeps the owning BluezConnection's connected flag in step with Bluez IME state broadcasts that
 * carry this app's session id. It shows toasts for version, connect, disconnect and error
 * broadcasts. A currentstate broadcast that reports a connection also starts a FeatureChangeTask
 * on a new thread.
 */
package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

final class BluezStateReceiver extends BroadcastReceiver {
    final BluezConnection owner;

    BluezStateReceiver(BluezConnection owner) { this.owner = owner; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && "com.norbeno.Selfie".equals(intent.getStringExtra("com.hexad.bluezime.sessionid"))) {
            if (intent.getAction().equals("com.hexad.bluezime.config")) {
                int version = intent.getIntExtra("version", 0);
                Toast.makeText(owner.context, "Bluez-IME version " + version, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.hexad.bluezime.currentstate")) {
                // A missing connected extra counts as disconnected, and only a true value starts
                // the feature task.
                owner.connected = intent.getBooleanExtra("connected", false);
                if (owner.connected) new Thread(new FeatureChangeTask(this)).start();
            } else if (intent.getAction().equals("com.hexad.bluezime.connected")) {
                owner.connected = true;
                Toast.makeText(owner.context, "Selfie: BluezService connected", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.hexad.bluezime.disconnected")) {
                owner.connected = false;
                Toast.makeText(owner.context, "Selfie: BluezService disconnected", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.hexad.bluezime.error")) {
                Toast.makeText(owner.context, "Error: " + intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                // An error marks the connection down after its message is shown.
                owner.connected = false;
            }
        }
    }
}
