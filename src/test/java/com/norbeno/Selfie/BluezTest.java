package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 10: the Bluez IME app's broadcasts for this session reach the field through the real receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluezTest {
	/**
	 * The preference is written before ImeHost creates SoftKeyboard, so bluez is on from the start
	 * and show() makes the first connect request.
	 */
	private static ImeHost start() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_bluez_on", true).commit();
		return new ImeHost().show();
	}

	/**
	 * The session id extra decides which listener a broadcast belongs to; a broadcast for another
	 * session is dropped.
	 */
	private static Intent bluez(String action, String session) {
		return new Intent("com.hexad.bluezime." + action).putExtra("com.hexad.bluezime.sessionid", session);
	}

	/** The requests asked of the Bluez IME service so far, as "action session". */
	private static List<String> requests() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		// This drains the started-service queue, so each call returns only what was asked since
		// the last call. Every started service must carry a component, or getPackageName() is
		// called on null.
		List<String> asked = new ArrayList<>();
		for (Intent i; (i = app.getNextStartedService()) != null;)
			if ("com.hexad.bluezime".equals(i.getComponent().getPackageName()))
				asked.add(i.getAction() + " " + i.getStringExtra("com.hexad.bluezime.sessionid"));
		return asked;
	}

	@Test
	public void keypressForThisSessionReachesTheField() {
		ImeHost host = start();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			host.activity.sendBroadcast(bluez("keypress", "com.norbeno.Selfie")
					.putExtra("key", KeyEvent.KEYCODE_BUTTON_A).putExtra("action", action));
		ImeHost.idle();
		assertEquals(Arrays.asList("down 96", "up 96"), host.keys);
	}

	@Test
	public void anotherSessionIsIgnoredAndDirectionalChangeMovesTheStick() {
		ImeHost host = start();
		host.activity.sendBroadcast(bluez("keypress", "other.app")
				.putExtra("key", KeyEvent.KEYCODE_BUTTON_A).putExtra("action", KeyEvent.ACTION_DOWN));
		host.activity.sendBroadcast(bluez("directionalchange", "other.app").putExtra("direction", 0).putExtra("value", 100));
		ImeHost.idle();
		// This is checked before this session's broadcast, so 0 here means the other session's
		// change was dropped.
		assertEquals(0, host.controller.buttons[25].axisX);
		assertTrue(host.keys.isEmpty());
		// Direction 1 drives axisY, and the value arrives as sent: -100 in, -100 out.
		host.activity.sendBroadcast(bluez("directionalchange", "com.norbeno.Selfie").putExtra("direction", 1).putExtra("value", -100));
		ImeHost.idle();
		assertEquals(-100, host.controller.buttons[25].axisY);
	}

	@Test
	public void connectsAsksForFeaturesOnceConnectedAndDisconnectsWhenTurnedOff() throws Exception {
		ImeHost host = start();
		assertEquals(Arrays.asList("com.hexad.bluezime.connect com.norbeno.Selfie"), requests());
		host.activity.sendBroadcast(bluez("currentstate", "com.norbeno.Selfie").putExtra("connected", true));
		ImeHost.idle();
		// FeatureChangeTask asks on its own thread.
		List<String> asked = requests();
		// This polls up to 100 × 20 ms, about 2 s, because idling the main looper does not wait
		// for another thread.
		for (int i = 0; asked.isEmpty() && i < 100; i++) {
			Thread.sleep(20);
			asked = requests();
		}
		assertEquals(Arrays.asList("com.hexad.bluezime.featurechange com.norbeno.Selfie"), asked);
		PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putBoolean("pref_key_bluez_on", false).commit();
		// The preference is applied by delayed work, and 200 ms covers the 100 ms reload.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("com.hexad.bluezime.disconnect com.norbeno.Selfie"), requests());
		// After the disconnect, even this session's keypress must no longer reach the field.
		host.activity.sendBroadcast(bluez("keypress", "com.norbeno.Selfie")
				.putExtra("key", KeyEvent.KEYCODE_BUTTON_A).putExtra("action", KeyEvent.ACTION_DOWN));
		ImeHost.idle();
		assertTrue(host.keys.isEmpty());
	}
}
