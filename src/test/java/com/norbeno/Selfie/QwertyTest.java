package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnectionWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Job 2: the switch from the gamepad to QWERTY and typing on the QWERTY layouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class QwertyTest {
	private ImeHost host;

	private Keyboard.Key key(int code) {
		// Only a key's first code is compared. A missing key fails the test here, not with a null
		// later.
		for (Keyboard.Key key : host.view().getKeyboard().getKeys())
			if (key.codes[0] == code)
				return key;
		throw new AssertionError("no key " + code);
	}

	private void tap(int code) {
		Keyboard.Key key = key(code);
		// Taps land in the key's centre, so neighbouring keys are never hit.
		host.touch(MotionEvent.ACTION_DOWN, key.x + key.width / 2, key.y + key.height / 2);
		host.touch(MotionEvent.ACTION_UP, key.x + key.width / 2, key.y + key.height / 2);
	}

	private void startOnQwerty() {
		host = new ImeHost().show();
		// KEYCODE_CANCEL on the gamepad switches to the QWERTY layout.
		host.ime.handleKey(Keyboard.KEYCODE_CANCEL);
		assertSame(host.controller.qwertyLayout, host.view().getKeyboard());
	}

	@Test
	public void buttonWithCodeMinus3SwitchesToQwertyWhereShiftThenATypesCapitalA() {
		// Button A is mapped to -3, the same code that switches the layouts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_button_a", "-3").commit();
		host = new ImeHost().show();
		PadButton a = host.controller.buttons[9];
		host.touch(MotionEvent.ACTION_DOWN, a.bounds.centerX(), a.bounds.centerY());
		host.touch(MotionEvent.ACTION_UP, a.bounds.centerX(), a.bounds.centerY());
		assertSame(host.controller.qwertyLayout, host.view().getKeyboard());

		tap(Keyboard.KEYCODE_SHIFT);
		assertSame(host.controller.qwertyShiftLayout, host.view().getKeyboard());
		tap('A');
		assertEquals("A", host.field.getText().toString());

		// Shift goes back; caps lock shifts too
		tap(Keyboard.KEYCODE_SHIFT);
		// A second shift returns to lower case. Caps lock (-103) must still produce a capital Z.
		tap(-103);
		tap('Z');
		assertEquals("AZ", host.field.getText().toString());
	}

	@Test
	public void longPressTypesTheKeysPopupCharacterOnce() {
		startOnQwerty();
		Keyboard.Key q = key('q');
		long down = SystemClock.uptimeMillis();
		// The touch is held for 1 s before release. The result "1q" proves the hold typed the
		// popup character once and the release added no q.
		MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, q.x + 5, q.y + 25, 0);
		host.view().dispatchTouchEvent(press);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MotionEvent release = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, q.x + 5, q.y + 25, 0);
		host.view().dispatchTouchEvent(release);
		ImeHost.idle();
		tap('q');
		assertEquals("1q", host.field.getText().toString());
	}

	@Test
	public void deleteStillReachesAnEditorThatGivesNoText() {
		startOnQwerty();
		tap('q');
		// Every reply for text before the cursor is null, yet delete must still remove the q.
		host.ime.onCreateInputMethodInterface().restartInput(
				new InputConnectionWrapper(host.field.onCreateInputConnection(host.info), false) {
					@Override
					public CharSequence getTextBeforeCursor(int n, int flags) {
						return null;
					}
				}, host.info);
		ImeHost.idle();
		tap(Keyboard.KEYCODE_DELETE);
		assertEquals("", host.field.getText().toString());
	}

	@Test
	public void modeChangeGivesTheTerminalLayoutWhoseKeysReachTheField() {
		startOnQwerty();
		tap(Keyboard.KEYCODE_MODE_CHANGE);
		assertSame(host.controller.qwertyAltLayout, host.view().getKeyboard());
		// On this layout, -10 reaches the field as a key down and up of code 21, not as text.
		tap(-10);
		assertEquals(Arrays.asList("down 21", "up 21"), host.keys);
		// Each -3 goes back one layout: alternate to QWERTY, then QWERTY to gamepad.
		tap(-3);
		assertSame(host.controller.qwertyLayout, host.view().getKeyboard());
		tap(-3);
		assertSame(host.controller.gamepadLayout, host.view().getKeyboard());
	}
}
