package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/** Job 1: the gamepad drawn over the input view, and touches on it reaching the field as keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamepadTest {
	/**
	 * Each test gets a fresh host shown at construction, so view() and every button's bounds are
	 * ready.
	 */
	private final ImeHost host = new ImeHost().show();

	private Rect bounds(int index) {
		return host.controller.buttons[index].bounds;
	}

	private void touch(int action, Rect button) {
		host.touch(action, button.centerX(), button.centerY());
	}

	/**
	 * The test uses idleFor rather than ImeHost.idle(), which runs only work already due and would
	 * miss the delayed reload.
	 */
	private static void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
		// the keyboard reloads its preferences 100 ms after a change
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** A touch of fingers at points {id, x, y}; index is the finger that goes down or up. */
	private void fingers(long downTime, int action, int index, int[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = points[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][1];
			coords[i].y = points[i][2];
		}
		// The finger's index goes into the action's high bits. For example, POINTER_DOWN (5) for
		// index 1 gives 5 | 1 << 8 = 261.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
				action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), points.length, properties,
				coords, 0, 0, 1, 1, 0, 0, 0, 0);
		host.view().dispatchTouchEvent(event);
		// The event is recycled right after dispatch, so nothing may keep a reference to it.
		event.recycle();
		ImeHost.idle();
	}

	@Test
	public void touchOnDrawnButtonASendsItsKeyToTheField() {
		LatinKeyboardView view = host.view();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// 4Buttons: A is drawn with the transparency pref as its alpha, C is not in the style
		int alpha = bitmap.getPixel(bounds(9).centerX(), bounds(9).centerY()) >>> 24;
		assertTrue("alpha " + alpha, Math.abs(alpha - host.controller.transparency) <= 2);
		// Alpha 0 at C's centre means nothing is drawn there at all.
		assertEquals(0, bitmap.getPixel(bounds(11).centerX(), bounds(11).centerY()) >>> 24);

		touch(MotionEvent.ACTION_DOWN, bounds(9));
		assertEquals(Arrays.asList("down 96"), host.keys);
		touch(MotionEvent.ACTION_UP, bounds(9));
		assertEquals(Arrays.asList("down 96", "up 96"), host.keys);
	}

	@Test
	public void unblockModeFloatsTheButtonsAsPopupsThatTakeTouches() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_unblock_on", true).commit();
		ImeHost unblocked = new ImeHost().show();
		// The popups are checked after 20 ms of looper time, because idle() alone runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// In unblock mode the input view is one pixel high, and touches go to the popups instead.
		assertEquals(1, unblocked.view().getHeight());
		PopupWindow popup = (PopupWindow) ImeHost.read(unblocked.controller.buttons[9], PadButton.class, "popup");
		assertTrue(popup.isShowing());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Point 5,5 is in the popup content view's own coordinates, near its top-left corner.
			MotionEvent event = MotionEvent.obtain(0, 0, action, 5, 5, 0);
			popup.getContentView().dispatchTouchEvent(event);
			event.recycle();
		}
		ImeHost.idle();
		assertEquals(Arrays.asList("down 96", "up 96"), unblocked.keys);
		// QWERTY's keys are not covered
		unblocked.ime.handleKey(Keyboard.KEYCODE_CANCEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertFalse(popup.isShowing());
	}

	@Test
	public void remappedOutputKeyIsSentInstead() {
		// The remap value is a key code string, and 62 is KEYCODE_SPACE. Both edges carry 62
		// instead of 96.
		setPref("pref_key_button_a", "62");
		touch(MotionEvent.ACTION_DOWN, bounds(9));
		touch(MotionEvent.ACTION_UP, bounds(9));
		assertEquals(Arrays.asList("down 62", "up 62"), host.keys);
	}

	@Test
	public void dpadDiagonalHoldsBothDirectionsAndRotationTurnsThem() {
		// a finger down between the parts holds the D-pad and presses the parts it slides onto
		touch(MotionEvent.ACTION_DOWN, bounds(0));
		assertTrue(host.keys.isEmpty());
		touch(MotionEvent.ACTION_MOVE, bounds(1));
		touch(MotionEvent.ACTION_MOVE, bounds(5));
		// Up (19) goes down on the first slide, and left (21) is added at the diagonal while up
		// stays held. The release keeps the same order.
		assertEquals(Arrays.asList("down 19", "down 21"), host.keys);
		touch(MotionEvent.ACTION_UP, bounds(5));
		assertEquals(Arrays.asList("down 19", "down 21", "up 19", "up 21"), host.keys);

		// a quarter turn clockwise: up is right, up-left is up-right
		setPref("pref_key_dpad_rotate", "1");
		host.keys.clear();
		touch(MotionEvent.ACTION_DOWN, bounds(1));
		touch(MotionEvent.ACTION_MOVE, bounds(5));
		touch(MotionEvent.ACTION_UP, bounds(5));
		// With rotation 1, right (22) goes down first and up (19) joins at the diagonal. Release
		// lists up before right.
		assertEquals(Arrays.asList("down 22", "down 19", "up 19", "up 22"), host.keys);
	}

	@Test
	public void stickHasADeadZoneOf20BeforeItsTiltKey() {
		// Index 25 is the stick.
		Rect stick = bounds(25);
		// 8 px right of the centre is axis 18, 9 px is 20 (384 units per stick width)
		host.touch(MotionEvent.ACTION_DOWN, stick.centerX() + 8, stick.centerY());
		// An axis value under the dead zone of 20 reads 0, not 18, and sends no tilt key.
		assertEquals(0, host.controller.buttons[25].axisX);
		assertTrue(host.keys.isEmpty());
		host.touch(MotionEvent.ACTION_MOVE, stick.centerX() + 9, stick.centerY());
		assertEquals(20, host.controller.buttons[25].axisX);
		assertEquals(Arrays.asList("down 22"), host.keys);
		host.touch(MotionEvent.ACTION_UP, stick.centerX() + 9, stick.centerY());
		// Lifting recentres the axis to 0 and releases the tilt key with it.
		assertEquals(0, host.controller.buttons[25].axisX);
		assertEquals(Arrays.asList("down 22", "up 22"), host.keys);
	}

	@Test
	public void eachFingerKeepsItsButtonUntilItLifts() {
		// Points are {id, x, y}. They are mutable so the later events can slide finger 0 onto B.
		int[] a = {0, bounds(9).centerX(), bounds(9).centerY()};
		int[] b = {1, bounds(10).centerX(), bounds(10).centerY()};
		long down = SystemClock.uptimeMillis();
		fingers(down, MotionEvent.ACTION_DOWN, 0, a);
		fingers(down, MotionEvent.ACTION_POINTER_DOWN, 1, a, b);
		assertEquals(Arrays.asList("down 96", "down 97"), host.keys);
		// the first finger slides onto B and lifts: A goes up, B stays held by the second one
		a[1] = b[1];
		a[2] = b[2];
		fingers(down, MotionEvent.ACTION_MOVE, 0, a, b);
		// Index 0 lifts finger 0 only. The event still lists both pointers, as Android does for
		// the finger that lifts.
		fingers(down, MotionEvent.ACTION_POINTER_UP, 0, a, b);
		assertEquals(Arrays.asList("down 96", "down 97", "up 96"), host.keys);
		// The last finger ends with ACTION_UP in a one-pointer event.
		fingers(down, MotionEvent.ACTION_UP, 0, b);
		assertEquals(Arrays.asList("down 96", "down 97", "up 96", "up 97"), host.keys);
	}
}
