package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Job 3: physical keys through SoftKeyboard, and the hard-key slots of the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HardKeyTest {
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void press(ImeHost host, int keyCode) {
		host.key(keyCode, true);
		host.key(keyCode, false);
	}

	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks a preference in the settings list, as a tap on its row does. */
	private static AlertDialog open(SoftKeyboardSettings settings, String key) {
		Preference slot = settings.getPreferenceScreen().findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// The preference is clicked at its adapter position, not its order in the screen. If the
		// slot is not listed, nothing is clicked and the dialog returned is whichever was shown
		// last.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == slot)
				list.performItemClick(null, i, adapter.getItemId(i));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void dialogKey(AlertDialog dialog, int keyCode, int meta) {
		// Meta goes on both edges, so Alt is still held on the up event.
		dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
		dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
	}

	/** Picks a target key from the dialog's list by its key code. */
	private static void pick(AlertDialog dialog, int keyCode) {
		// The item is picked by its position in this list, so this holds only while the dialog
		// lists the same options in the same order. A key code that is absent gives index -1.
		CharSequence[] values = SoftKeyboardSettings.buildKeyOptions(RuntimeEnvironment.getApplication(), true, false);
		shadowOf(dialog).clickOnItem(Arrays.asList(values).indexOf(String.valueOf(keyCode)));
		ImeHost.idle();
	}

	@Test
	public void hardKeySlotAndButtonKeysSendTheButtonsOutputKey() {
		// slot: Q presses gamepad A, whose output key is Space
		prefs().edit().putString("pref_key_hardkey_1", "45,0,96").putString("pref_key_button_a", "62").commit();
		ImeHost host = new ImeHost();
		press(host, KeyEvent.KEYCODE_Q);
		// BUTTON_1 is bound to A by loadPreferences
		press(host, KeyEvent.KEYCODE_BUTTON_1);
		// Both paths end at output key 62, not 96: A's remap applies after the slot.
		assertEquals(Arrays.asList("down 62", "up 62", "down 62", "up 62"), host.keys);
		// a key nothing maps is left to the system
		assertFalse(host.key(KeyEvent.KEYCODE_F1, true));
	}

	@Test
	public void settingsSlotCapturesAKeyAndSavesItsTarget() {
		SoftKeyboardSettings settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		AlertDialog dialog = open(settings, "pref_key_hardkey_2");
		dialogKey(dialog, KeyEvent.KEYCODE_Q, 0);
		pick(dialog, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals("45,0,96", prefs().getString("pref_key_hardkey_2", null));
		assertEquals("Q → 手柄 A", settings.findPreference("pref_key_hardkey_2").getSummary().toString());
		// a key the input method captures for the settings screen is forwarded to the open dialog
		dialog = open(settings, "pref_key_hardkey_3");
		ImeHost host = new ImeHost();
		assertTrue(host.controller.saveHardKeyMapping(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		// The 200 ms lets the forwarded W (51) reach the dialog before the target is picked.
		// DPAD_UP is 19.
		wait(200);
		pick(dialog, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("51,0,19", prefs().getString("pref_key_hardkey_3", null));
		assertEquals("W → 方向 上", settings.findPreference("pref_key_hardkey_3").getSummary().toString());
	}

	@Test
	public void icadePressAndReleaseLettersBecomeOneKey() {
		// The preference is set before ImeHost exists, so SoftKeyboard reads it at creation.
		prefs().edit().putBoolean("pref_key_icade_on", true).commit();
		ImeHost host = new ImeHost();
		// A on press, Q on release: the D-pad's left
		press(host, KeyEvent.KEYCODE_A);
		press(host, KeyEvent.KEYCODE_Q);
		// Neither letter reaches the field; only the paired D-pad key does.
		assertEquals(Arrays.asList("down 21", "up 21"), host.keys);
	}

	@Test
	public void captureDialogRefusesHomeMenuAndPlainBack() {
		SoftKeyboardSettings settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		AlertDialog dialog = open(settings, "pref_key_hardkey_1");
		dialogKey(dialog, KeyEvent.KEYCODE_MENU, 0);
		assertEquals("[菜单] 不支持", ShadowToast.getTextOfLatestToast());
		dialogKey(dialog, KeyEvent.KEYCODE_Q, 0);
		dialogKey(dialog, KeyEvent.KEYCODE_BACK, 0);
		assertEquals("[返回] 不支持", ShadowToast.getTextOfLatestToast());
		// HOME is refused too, and the Q pressed before BACK is dropped with it.
		dialogKey(dialog, KeyEvent.KEYCODE_HOME, 0);
		// the refusal drops the key pressed before it, so nothing is saved
		pick(dialog, KeyEvent.KEYCODE_BUTTON_A);
		// The default is "", so a slot that was never saved reads empty.
		assertEquals("", prefs().getString("pref_key_hardkey_1", ""));
		// Alt+Back is an ordinary key
		dialog = open(settings, "pref_key_hardkey_1");
		dialogKey(dialog, KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON);
		pick(dialog, KeyEvent.KEYCODE_BUTTON_A);
		// The slot stores Back as 4, and its middle field stays 0 with Alt held.
		assertEquals("4,0,96", prefs().getString("pref_key_hardkey_1", null));
	}

	@Test
	public void learnedInputKeyIsSavedIntoASlotAndThenMaps() {
		prefs().edit().putString("pref_key_hardkey_1", "45,0,97").commit();
		ImeHost host = new ImeHost().show();
		// the option menu's "input" item of button A
		KeyEventSender.startKeyLearning(host.controller, 9);
		press(host, KeyEvent.KEYCODE_F1);
		wait(200);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("F1 已保存为输入键"));
		// Slot 1 is already taken and keeps its value, so F1 (131) goes into slot 2.
		assertEquals("45,0,97", prefs().getString("pref_key_hardkey_1", null));
		assertEquals("131,0,96", prefs().getString("pref_key_hardkey_2", null));
		// A hardKeyIndex of -1 means learning has ended, so the next F1 maps instead of being
		// learned again.
		assertEquals(-1, host.controller.hardKeyIndex);
		press(host, KeyEvent.KEYCODE_F1);
		assertEquals(Arrays.asList("down 96", "up 96"), host.keys);
		// a stick has no key of its own to take an input
		KeyEventSender.startKeyLearning(host.controller, 25);
		press(host, KeyEvent.KEYCODE_F2);
		wait(200);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("无法映射，请换一个按键"));
	}
}
