package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the launcher's buttons and its two context menus. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private SoftKeyboardLauncher launcher;

	@Before
	public void start() {
		launcher = Robolectric.buildActivity(SoftKeyboardLauncher.class).setup().get();
	}

	@Test
	public void testButtonStartsTheTestScreenWarningWhenNotDefault() {
		launcher.findViewById(R.id.launcher_test).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GamepadEdit.class.getName(), started.getComponent().getClassName());
		// The toast appears because Selfie is not the default input method; the screen still
		// starts.
		assertEquals("Selfie未启用", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// A default_input_method of this package's .SoftKeyboard counts as default, so no toast
		// follows.
		Settings.Secure.putString(launcher.getContentResolver(), "default_input_method",
				launcher.getPackageName() + "/.SoftKeyboard");
		launcher.findViewById(R.id.launcher_test).performClick();
		assertEquals(GamepadEdit.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void enableButtonFallsBackToInputSettingsThenToAToast() {
		// checkActivities(true) makes starting an unresolved intent fail. With no settings
		// activity, nothing starts and the toast shows.
		shadowOf(launcher.getApplication()).checkActivities(true);
		launcher.findViewById(R.id.launcher_enable).performClick();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Cannot launcher keyboard settings, please do it manually and then come back",
				ShadowToast.getTextOfLatestToast());

		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.InputMethodSettings");
		shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter filter = new IntentFilter("android.settings.INPUT_METHOD_SETTINGS");
		// CATEGORY_DEFAULT is needed for the implicit settings intent to resolve to this activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(settings, filter);
		launcher.findViewById(R.id.launcher_enable).performClick();
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
	}

	@Test
	public void contextMenuChoicesSaveTheirKeys() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
		prefs.edit().putBoolean("pref_key_layout_custom_on", true).commit();
		launcher.findViewById(R.id.launcher_style).performClick();
		// Picking a style turns the custom layout off and leaves rotation unset.
		choose(2);
		assertEquals("6Buttons", prefs.getString("pref_key_keyboard_layout", null));
		assertFalse(prefs.getBoolean("pref_key_layout_custom_on", true));
		assertNull(prefs.getString("pref_key_dpad_rotate", null));

		launcher.findViewById(R.id.launcher_rotate).performClick();
		choose(3);
		// Rotation is saved as its item's index string, and the style is left as it was.
		assertEquals("3", prefs.getString("pref_key_dpad_rotate", null));
		assertEquals("6Buttons", prefs.getString("pref_key_keyboard_layout", null));

		// a long press opens the button's own menu, whatever the last click opened
		launcher.findViewById(R.id.launcher_style).performLongClick();
		choose(3);
		assertEquals("8Buttons", prefs.getString("pref_key_keyboard_layout", null));
		assertEquals("3", prefs.getString("pref_key_dpad_rotate", null));
	}

	private static void choose(int item) {
		// choose acts only on the most recently shown dialog.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		shadowOf(list).performItemClick(item);
	}
}
