/*
 * Turns device tilt into presses of buttons 21 to 24 on the host keyboard. start registers for
 * accelerometer and magnetic field readings. onSensorChanged keeps the latest of each, derives
 * pitch and roll in degrees, swaps the axes in landscape and sets the buttons past a 10-degree
 * dead zone. stop unregisters, and the registered flag blocks double registration and updates
 * after stop.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

public final class SensorController implements SensorEventListener {
    private SensorManager sensorManager = null;
    private boolean registered = false;
    /**
     * Sized 16, which getRotationMatrix accepts as a 4x4 matrix.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    /**
     * Latest readings. Orientation is computed only once both are non-null.
     */
    private float[] geomagnetic = null;
    private float[] accelerometer = null;
    private float[] orientation = new float[3];
    private GamepadKeyboard host;
    private Context context;

    public SensorController(GamepadKeyboard host) {
        this.host = host;
        this.context = host.getContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public final void start() {
        if (registered || sensorManager == null) return;
        // the magnetic sensor is only registered when the accelerometer succeeded
        if (sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
                && sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)) {
            registered = true;
        } else {
            Toast.makeText(context, "Cannot detect Accelerometer", Toast.LENGTH_SHORT).show();
            // On failure, any listener that did register is removed, so a lone accelerometer
            // listener does not stay active.
            sensorManager.unregisterListener(this);
        }
    }

    public final void stop() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        boolean valid = false;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelerometer = event.values.clone();
                valid = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                valid = true;
                break;
        }
        if (!valid || accelerometer == null || geomagnetic == null) return;
        // Events that arrive after stop, or before the keyboard view exists, are dropped.
        if (!registered || host.keyboardView == null) return;
        boolean rotated = SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer, geomagnetic);
        // getRotationMatrix returns false for unusable readings such as free fall, and then no
        // button changes.
        if (!rotated) return;
        SensorManager.getOrientation(rotationMatrix, orientation);
        // 57.29578 converts radians to degrees.
        float pitch = orientation[1] * 57.29578f;
        float roll = -(orientation[2] * 57.29578f);
        int orientationMode = context.getResources().getConfiguration().orientation;
        if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, pitch and roll trade places, and the signs are chosen by the sign of
            // roll.
            if (-roll > 0.0f) {
                float oldRoll = roll;
                roll = -pitch;
                pitch = oldRoll;
            } else {
                float oldRoll = roll;
                roll = pitch;
                pitch = -oldRoll;
            }
        }
        float delta = -roll;
        // Roll rests at 0 and pitch at -30 degrees. A pitch of -45 gives delta2 = 15, so down is
        // pressed.
        float delta2 = -(pitch - -30.0f);
        // A roll of 12 gives a delta of -12, which is at or below -10, so button 23 is pressed.
        boolean leftPressed = (delta <= -10.0f);
        boolean rightPressed = (delta >= 10.0f);
        boolean upPressed = (delta2 <= -10.0f);
        boolean downPressed = (delta2 >= 10.0f);
        // All four buttons are set on every update, so a tilt back inside the dead zone releases
        // them.
        host.setButtonPressed(23, leftPressed, false);
        host.setButtonPressed(24, rightPressed, false);
        host.setButtonPressed(21, upPressed, false);
        host.setButtonPressed(22, downPressed, false);
    }
}
