package com.norbeno.Selfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 5: edit mode, where the input view hands its touches to KeyEventSender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LayoutEditTest {
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final ImeHost host;

	public LayoutEditTest() {
		// Committed before the host is created and shown, so the keyboard starts with edit mode
		// on.
		prefs.edit().putBoolean("pref_key_layout_edit_on", true).commit();
		host = new ImeHost().show();
	}

	/** A touch from (x, y) to (toX, toY), released after the given time. */
	private void drag(int x, int y, int toX, int toY, int millis) {
		long down = SystemClock.uptimeMillis();
		// Each step is {action, x, y, ms after the down}. The move lands at 50 ms and the release
		// at millis, so millis sets how long the touch is held.
		int[][] steps = {{MotionEvent.ACTION_DOWN, x, y, 0}, {MotionEvent.ACTION_MOVE, toX, toY, 50},
				{MotionEvent.ACTION_UP, toX, toY, millis}};
		for (int[] step : steps) {
			MotionEvent event = MotionEvent.obtain(down, down + step[3], step[0], step[1], step[2], 0);
			host.view().dispatchTouchEvent(event);
			event.recycle();
		}
		// the keyboard reloads its preferences 100 ms after a change
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void dragHeldPast200msSavesThePositionWhereTheGamepadThenShowsIt() {
		// This is a copy because the drag changes the button's bounds, and the start point is
		// still needed afterwards.
		Rect a = new Rect(host.controller.buttons[9].bounds);
		drag(a.centerX(), a.centerY(), a.centerX() - 100, a.centerY() - 40, 300);
		assertTrue(prefs.getBoolean("pref_key_layout_custom_on", false));
		assertTrue(prefs.contains("pref_key_button_a_x") && prefs.contains("pref_key_button_a_y"));
		Rect moved = host.controller.buttons[9].bounds;
		// The button's centre must land within 2 px of the drop point.
		assertTrue(moved.toShortString(), Math.abs(moved.centerX() - (a.centerX() - 100)) <= 2
				&& Math.abs(moved.centerY() - (a.centerY() - 40)) <= 2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shortTapOpensTheButtonsOptionsWhereRemoveHidesIt() {
		Rect a = host.controller.buttons[9].bounds;
		// A 100 ms touch that does not move counts as a tap, not a drag, so no position is saved
		// and the options dialog opens.
		drag(a.centerX(), a.centerY(), a.centerX(), a.centerY(), 100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("按钮 A", shadowOf(dialog).getTitle().toString());
		assertEquals("移除", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// An x position of "-1" is how a removed button is saved.
		assertEquals("-1", prefs.getString("pref_key_button_a_x", null));
		assertFalse(host.controller.buttons[9].enabled);
	}

	@Test
	public void tapOnEmptySpaceOpensTheEditMenu() {
		// Checked first so the tap below can only land on empty space.
		assertNull(KeyEventSender.findButtonAt(host.controller, 320, 20));
		drag(320, 20, 320, 20, 100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"选择手柄风格", "添加按钮/摇杆", "恢复默认布局", "退出编辑模式"},
				shadowOf(dialog).getItems());
		// Item 3 is the last entry, "退出编辑模式".
		shadowOf(dialog).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(host.controller.layoutEditOn);
	}
}
