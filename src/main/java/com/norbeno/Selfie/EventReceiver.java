package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

final class EventReceiver extends BroadcastReceiver {
    private An2AnConnector owner;

    EventReceiver(An2AnConnector owner) { this.owner = owner; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without an action is dropped before any action is compared.
        if (intent.getAction() == null) return;
        // Only broadcasts tagged with this package name as sessionid are applied.
        if (!"com.norbeno.Selfie".equals(intent.getStringExtra("sessionid"))) return;
        if (intent.getAction().equals("com.norbeno.an2an.EVENT_ABS")) {
            // A missing axis arrives as -1 and a missing value as 0.
            owner.host.onDpadAxis(intent.getIntExtra("axis", -1), intent.getIntExtra("value", 0));
        } else if (intent.getAction().equals("com.norbeno.an2an.EVENT_KEY")) {
            // A missing key code arrives as 0.
            int keyCode = intent.getIntExtra("key", 0);
            // As in BluezInputReceiver, an action that is neither down nor up sends nothing.
            int action = intent.getIntExtra("action", 0x64);
            if (action == KeyEvent.ACTION_DOWN) owner.host.sendKey(keyCode, 0, true, false, false, false);
            else if (action == KeyEvent.ACTION_UP) owner.host.sendKey(keyCode, 0, false, false, false, false);
        } else if (intent.getAction().equals("com.norbeno.an2an.EVENT_REL")) {
            // Relative motion moves the cursor of the right stick (26), the pan stick.
            owner.host.onCursorMove(26, intent.getIntExtra("x", 0), intent.getIntExtra("y", 0));
        } else if (intent.getAction().equals("com.norbeno.an2an.EVENT_TEXT")) {
            String text = intent.getStringExtra("text");
            // A text broadcast without text sends nothing.
            if (text != null) owner.host.onText(text);
        }
    }
}
