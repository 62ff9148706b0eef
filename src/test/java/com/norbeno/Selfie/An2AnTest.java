package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Job 11: the An2An app's state and events for this session reach the gamepad through the real receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class An2AnTest {
	private static ImeHost start() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_an2an_on", true).commit();
		return new ImeHost().show();
	}

	private static Intent an2an(String action, String session) {
		return new Intent("com.norbeno.an2an." + action).putExtra("sessionid", session);
	}

	private static Intent key(String session, int action) {
		return an2an("EVENT_KEY", session).putExtra("key", KeyEvent.KEYCODE_BUTTON_B).putExtra("action", action);
	}

	@Test
	public void keyAndTextEventsReachTheField() {
		ImeHost host = start();
		host.activity.sendBroadcast(key("com.norbeno.Selfie", KeyEvent.ACTION_DOWN));
		host.activity.sendBroadcast(key("com.norbeno.Selfie", KeyEvent.ACTION_UP));
		host.activity.sendBroadcast(an2an("EVENT_TEXT", "com.norbeno.Selfie").putExtra("text", "hi"));
		ImeHost.idle();
		assertEquals(Arrays.asList("down 97", "up 97"), host.keys);
		assertEquals("hi", host.field.getText().toString());
	}

	@Test
	public void stateAndEventsOfThisSessionOnlyUntilTurnedOff() {
		ImeHost host = start();
		An2AnConnector an2an = (An2AnConnector) ImeHost.read(host.controller, GamepadKeyboard.class, "an2anController");
		host.activity.sendBroadcast(an2an("REPORT_STATE", "other.app").putExtra("connected", true));
		host.activity.sendBroadcast(key("other.app", KeyEvent.ACTION_DOWN));
		host.activity.sendBroadcast(an2an("EVENT_ABS", "other.app").putExtra("axis", 0).putExtra("value", 100));
		ImeHost.idle();
		assertFalse(an2an.connected);
		assertTrue(host.keys.isEmpty());
		assertEquals(0, host.controller.buttons[25].axisX);
		host.activity.sendBroadcast(an2an("REPORT_STATE", "com.norbeno.Selfie").putExtra("connected", true));
		host.activity.sendBroadcast(an2an("EVENT_ABS", "com.norbeno.Selfie").putExtra("axis", 0).putExtra("value", 100));
		ImeHost.idle();
		assertTrue(an2an.connected);
		assertEquals(100, host.controller.buttons[25].axisX);
		PreferenceManager.getDefaultSharedPreferences(host.ime).edit().putBoolean("pref_key_an2an_on", false).commit();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		host.keys.clear(); // the stick's own D-pad keys
		host.activity.sendBroadcast(key("com.norbeno.Selfie", KeyEvent.ACTION_DOWN));
		ImeHost.idle();
		assertTrue(host.keys.isEmpty());
	}
}
