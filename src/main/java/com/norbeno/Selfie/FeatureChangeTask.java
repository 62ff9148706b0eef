package com.norbeno.Selfie;

import android.content.Intent;

/**
 * Runs on its own thread once the Bluez IME reports a connection: asks it for the events this
 * gamepad reads. Keys and axes come as keypress and directionalchange; tilt is read from the
 * device's own sensors (SensorController), so the controller's accelerometer reports are turned off.
 */
final class FeatureChangeTask implements Runnable {
    private final BluezStateReceiver receiver;

    FeatureChangeTask(BluezStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Intent intent = BluezConnection.createRequest("com.hexad.bluezime.featurechange");
        // Only the accelerometer is switched off; keys and axes keep arriving through the
        // receivers.
        intent.putExtra("accelerometer", false);
        // The request carries the session id from createRequest, so it applies to this app's
        // session.
        receiver.owner.context.startService(intent);
    }
}
