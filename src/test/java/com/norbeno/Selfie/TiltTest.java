package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

/** Job 9: device tilt, read from Robolectric's sensor manager, presses the tilt buttons' D-pad keys. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TiltTest {
	private static void send(ShadowSensorManager sensors, Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
		ImeHost.idle();
	}

	@Test
	public void tiltPastTheDeadZonePressesAndRestReleases() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_sensor_on", true).commit();
		ImeHost host = new ImeHost();
		ShadowSensorManager sensors = shadowOf((SensorManager) host.ime.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
		host.show();
		SensorController tilt = (SensorController) ImeHost.read(host.controller, GamepadKeyboard.class, "sensorController");
		assertTrue(sensors.hasListener(tilt, accelerometer));
		assertTrue(sensors.hasListener(tilt, magnetic));
		// Held at its rest pitch of -30 degrees, then 5 degrees further (inside the dead zone).
		send(sensors, magnetic, 0f, 20f, -40f);
		send(sensors, accelerometer, 0f, 4.9f, 8.49f);
		send(sensors, accelerometer, 0f, 5.63f, 8.03f);
		assertTrue(host.keys.isEmpty());
		// Pitch -45 degrees: 15 past rest presses tilt button 22, the D-pad down key by default.
		send(sensors, accelerometer, 0f, 6.93f, 6.93f);
		assertEquals(Arrays.asList("down 20"), host.keys);
		send(sensors, accelerometer, 0f, 4.9f, 8.49f);
		assertEquals(Arrays.asList("down 20", "up 20"), host.keys);
		host.ime.hideWindow();
		ImeHost.idle();
		assertFalse(sensors.hasListener(tilt));
	}
}
