package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 14: the hotspot window, a tap on it and the option menu of a long press. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
	private ImeHost host;
	private View hotspot;
	private SharedPreferences prefs;

	@Before
	public void start() {
		host = new ImeHost().show();
		// The hotspot is the controller's overlayView, read by reflection.
		hotspot = (View) ImeHost.read(host.controller, GamepadKeyboard.class, "overlayView");
		prefs = PreferenceManager.getDefaultSharedPreferences(host.ime);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tapOnTheHotspotShowsTheHiddenGamepad() {
		host.ime.requestHideSelf(0);
		host.ime.hideWindow(); // the system's answer to requestHideSelf
		ImeHost.idle();
		assertFalse(host.controller.keyboardShown);
		// A tap toggles the pad: it shows it when hidden and hides it when shown.
		hotspot.performClick();
		idle(20);
		assertTrue(host.controller.keyboardShown);
		assertTrue(host.ime.isInputViewShown());
		hotspot.performClick();
		idle(20);
		assertFalse(host.controller.keyboardShown);
	}

	@Test
	public void cornerPreferencePlacesOrRemovesTheHotspot() {
		assertTrue(hotspot.isAttachedToWindow());
		// The default corner is top-right.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) hotspot.getLayoutParams()).gravity);
		// Corner "0" removes the hotspot and "4" puts it bottom-left. The 200 ms covers the
		// delayed preference reload.
		prefs.edit().putString("pref_key_hotspot_corner", "0").commit();
		idle(200);
		assertFalse(hotspot.isAttachedToWindow());
		prefs.edit().putString("pref_key_hotspot_corner", "4").commit();
		idle(200);
		assertTrue(hotspot.isAttachedToWindow());
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) hotspot.getLayoutParams()).gravity);
	}

	@Test
	public void longPressOpensTheOptionMenuWhoseItemsAct() {
		// The label is read before the click, so it names what the item is about to do.
		assertEquals("启用 编辑模式", choose(3));
		assertTrue(prefs.getBoolean("pref_key_layout_edit_on", false));
		assertEquals("关闭 编辑模式", choose(3));
		assertFalse(prefs.getBoolean("pref_key_layout_edit_on", true));

		// Item 2 switches layoutIndex between 2 and 1.
		assertEquals("QWERTY模式", choose(2));
		assertEquals(2, host.controller.layoutIndex);
		assertEquals("手柄模式", choose(2));
		assertEquals(1, host.controller.layoutIndex);

		assertEquals("基本设置", choose(0));
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(settings.hasCategory(Intent.CATEGORY_PREFERENCE));
	}

	/** Long-presses the hotspot, picks an item of the option menu and returns its text. */
	private String choose(int item) {
		// The long press must report handled, or no menu is shown.
		assertTrue(hotspot.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		String text = menu.getListView().getAdapter().getItem(item).toString();
		shadowOf(menu.getListView()).performItemClick(item);
		idle(200);
		return text;
	}
}
