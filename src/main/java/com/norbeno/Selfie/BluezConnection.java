package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Link to the Bluez IME app: its service is asked to connect for this session, and its broadcasts
 * come back through BluezStateReceiver (state) and BluezInputReceiver (keys and axes).
 */
final class BluezConnection {
    final GamepadKeyboard owner;
    final Context context;
    // Set while the Bluez IME reports a connection, so stop knows to ask it to disconnect.
    boolean connected = false;
    private boolean started = false;
    private BroadcastReceiver stateReceiver = new BluezStateReceiver(this);
    private BroadcastReceiver inputReceiver = new BluezInputReceiver(this);

    BluezConnection(GamepadKeyboard owner) {
        this.owner = owner;
        this.context = owner.getContext();
    }

    static Intent createRequest(final String action) {
        Intent intent = new Intent(action);
        intent.setClassName("com.hexad.bluezime", "com.hexad.bluezime.BluezService");
        // Every request carries this package name as its session id, tying it to this app's
        // session.
        intent.putExtra("com.hexad.bluezime.sessionid", "com.norbeno.Selfie");
        return intent;
    }

    final void start() {
        // start and stop pair through started, so a second start does not register the receivers
        // twice and stop never unregisters receivers that are not registered, which
        // unregisterReceiver rejects.
        if (started) return;
        started = true;
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.hexad.bluezime.config");
        stateFilter.addAction("com.hexad.bluezime.currentstate");
        stateFilter.addAction("com.hexad.bluezime.connected");
        stateFilter.addAction("com.hexad.bluezime.disconnected");
        stateFilter.addAction("com.hexad.bluezime.error");
        context.registerReceiver(stateReceiver, stateFilter);
        IntentFilter inputFilter = new IntentFilter();
        inputFilter.addAction("com.hexad.bluezime.keypress");
        inputFilter.addAction("com.hexad.bluezime.directionalchange");
        context.registerReceiver(inputReceiver, inputFilter);
        // The receivers are registered before connect is asked for, so the first state broadcasts
        // of the connection have a listener.
        context.startService(createRequest("com.hexad.bluezime.connect"));
    }

    final void stop() {
        if (!started) return;
        started = false;
        // Disconnect is requested only for a session the Bluez IME reported as connected.
        if (connected) {
            context.startService(createRequest("com.hexad.bluezime.disconnect"));
            connected = false;
        }
        context.unregisterReceiver(stateReceiver);
        context.unregisterReceiver(inputReceiver);
    }
}
