package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Raw input through readevent's stand-in (stubs/readevent), which prints and follows readevent.in
 * in the data dir; su is stubs/su.
 */
@RunWith(RobolectricTestRunner.class)
public class RawInputTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private ImeHost host;

	/** Appends lines to what readevent prints. */
	private void events(String... lines) throws IOException {
		// Opened in append mode, so lines written after the reader starts are added after the
		// earlier ones.
		try (FileWriter out = new FileWriter(new File(context.getApplicationInfo().dataDir, "readevent.in"), true)) {
			for (String line : lines)
				out.write(line + "\n");
		}
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 s, running the main looper each time. It never fails by
		// itself; the asserts that follow do.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ImeHost.idle();
		}
	}

	@After
	public void stop() {
		// Null when a test failed before creating the host.
		if (host != null)
			host.ime.onDestroy();
	}

	@Test
	public void aKeyFromReadeventReachesTheField() throws Exception {
		prefs.edit().putBoolean("pref_key_read_key_event_on", true).commit();
		// BTN_LEFT of a mouse is button A unless mapped otherwise
		events("add /dev/input/event5 mouse", "/dev/input/event5 1 272 1", "/dev/input/event5 1 272 0");
		// The host is not shown, so the key must arrive without the gamepad on screen.
		host = new ImeHost();
		await(() -> host.keys.size() == 2);
		assertEquals(Arrays.asList("down 96", "up 96"), host.keys);
		// the copy that the system delivers is swallowed
		assertTrue(host.key(KeyEvent.KEYCODE_BUTTON_A, true));
		assertEquals(2, host.keys.size());
	}

	@Test
	public void remappingAnAxisLearnsTheMovedAxesThenTheyMoveTheStick() throws Exception {
		prefs.edit().putBoolean("pref_key_read_motion_event_on", true).commit();
		events("add /dev/input/event6 pad");
		host = new ImeHost().show();
		GamepadKeyboard pad = host.controller;
		await(pad::isAxisReady);
		// Index 25 is the left stick, so the next axes moved are learned as its x and y.
		pad.setPendingAxis(25);
		// left, back, up, back
		events("e 3 0 128", "e 3 1 128", "e 3 0 0", "e 3 0 128", "e 3 1 0", "e 3 1 128");
		await(() -> pad.pendingAxisButton < 0);
		// Saved as "axis,min,max,inverted": axis 0 moved from 128 to 0 first, so it is not
		// inverted.
		assertEquals("0,0,128,0", prefs.getString("pref_key_button_left_stick_axis_x", null));
		assertEquals("1,0,128,0", prefs.getString("pref_key_button_left_stick_axis_y", null));
	}

	@Test
	public void aCalibratedAxisMovesItsStickWhileTheGamepadIsHidden() throws Exception {
		// Axis 1 is saved as inverted over 0..255. Axis 0 has no saved calibration.
		prefs.edit().putBoolean("pref_key_read_motion_event_on", true)
				.putString("pref_key_button_left_stick_axis_y", "1,0,255,1").commit();
		events("add /dev/input/event6 pad", "e 3 0 0", "e 3 1 0");
		host = new ImeHost();
		PadButton stick = host.controller.buttons[25];
		await(() -> stick.axisY != 0);
		// inverted: raw 0 is down; axis 0 has no calibration
		assertEquals(127, stick.axisY);
		assertEquals(0, stick.axisX);
	}
}
