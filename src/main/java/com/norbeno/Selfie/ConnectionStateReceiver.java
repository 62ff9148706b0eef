/*
 * Sets the An2AnConnector's connected flag from REPORT_STATE broadcasts tagged with this app's
 * session id. Other actions and sessions are ignored.
 */
package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectionStateReceiver extends BroadcastReceiver {
    private An2AnConnector owner;

    ConnectionStateReceiver(An2AnConnector owner) { this.owner = owner; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        if (!"com.norbeno.Selfie".equals(intent.getStringExtra("sessionid"))) return;
        if (intent.getAction().equals("com.norbeno.an2an.REPORT_STATE")) {
            // A broadcast without the connected extra marks the connection as down.
            owner.connected = intent.getBooleanExtra("connected", false);
        }
    }
}
