package com.norbeno.Selfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.norbeno.utility.GetFileView;
import com.norbeno.utility.KeyClassifier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings screen as Android runs it: rows clicked in its list, values picked in its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private SoftKeyboardSettings settings;
	private SharedPreferences prefs;

	@Before
	public void open() {
		settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Runs the work that setup posted, so each test starts with it done.
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the preference's row of the settings list. */
	private void click(String key) {
		Preference p = settings.findPreference(key);
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p) settings.getListView().performItemClick(null, i, rows.getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Opens a list preference and taps the entry holding value. */
	private void pick(String key, String value) {
		click(key);
		int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		// 200 ms covers the keyboard's reload, which runs 100 ms after a preference change.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static File write(File file, String text) throws IOException {
		try (FileWriter w = new FileWriter(file)) { w.write(text); }
		return file;
	}

	@Test
	public void savedProfileRestoresAChangedMappingInSettingsAndTheRunningKeyboard() {
		// Created first, so the running keyboard has to pick up each change below.
		ImeHost host = new ImeHost();
		click("pref_key_save_profile");
		((EditTextPreference) settings.findPreference("pref_key_save_profile")).getEditText().setText("race");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A profile is saved in the data dir as "<name>_profile.json" and is then listed for
		// loading.
		File saved = new File(settings.getApplicationInfo().dataDir, "race_profile.json");
		assertTrue(saved.exists());
		assertArrayEquals(new CharSequence[] {"race"},
				((ListPreference) settings.findPreference("pref_key_load_profile")).getEntries());

		pick("pref_key_button_a", "99");
		// The summary shows the entry for the value picked, and the running keyboard's button
		// follows at once.
		assertEquals("手柄 X", settings.findPreference("pref_key_button_a").getSummary());
		assertEquals(99, host.controller.buttons[9].outputKeyCode);

		pick("pref_key_load_profile", "race");
		// Loading restores the saved "0" and restarts the settings activity.
		assertEquals("0", prefs.getString("pref_key_button_a", null));
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, host.controller.buttons[9].outputKeyCode);
		assertEquals(SoftKeyboardSettings.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		pick("pref_key_delete_profile", "race");
		// Deleting removes both the file and its entry in the load list.
		assertFalse(saved.exists());
		assertEquals(0, ((ListPreference) settings.findPreference("pref_key_load_profile")).getEntries().length);
	}

	@Test
	public void importPicksOnlyFunFilesInThePickerAndLoadsOnlyVersionOne() throws IOException {
		File dir = tmp.newFolder("exports");
		File sub = new File(dir, "More");
		sub.mkdir();
		write(new File(dir, "notes.txt"), "{}");
		// This file has no pref_key_profile_version, so it must be refused with a toast and change
		// nothing.
		File old = write(new File(dir, "old.fun"), "{\"pref_key_button_a\":\"97\"}");
		File car = write(new File(dir, "car.FUN"), "{\"pref_key_profile_version\":\"1\",\"pref_key_button_a\":\"98\"}");
		KeyClassifier.putStringPreference(settings, "last_dir", dir.getPath());

		click("pref_key_import_profile");
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		// Request code 1 identifies the import result when it comes back.
		assertEquals(1, request.requestCode);
		GetFileView picker = Robolectric.buildActivity(GetFileView.class, request.intent).setup().get();
		ListView list = picker.getListView();
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
		// ".." comes first. Files are kept only if their extension matches .fun, in either case,
		// and folders are listed too. Entries are ordered by path with case ignored.
		assertEquals(List.of("..", car.getPath(), sub.getPath(), old.getPath()), rows);

		shadowOf(list).performItemClick(3);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(old.getPath(), result.getStringExtra("selectedFile"));
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("Problem loading profile from " + old.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals("0", prefs.getString("pref_key_button_a", null));

		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("selectedFile", car.getPath()));
		assertEquals("98", prefs.getString("pref_key_button_a", null));
		// Loading a file takes its name, without the extension, as the profile name.
		assertEquals("car", prefs.getString("pref_key_save_profile", null));

		// an indented export longer than 5000 bytes loads whole
		File big = write(new File(dir, "big.fun"),
				"{\"pref_key_profile_version\":\"1\"," + " ".repeat(5000) + "\"pref_key_button_a\":\"97\"}");
		// Reuses the import request, so the result must be handled the same way each time.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("selectedFile", big.getPath()));
		assertEquals("97", prefs.getString("pref_key_button_a", null));
	}

	@Test
	public void presetWritesItsFlagsAndItsBuiltinProfile() {
		// The built-in profile must already be in the data dir once the settings screen has
		// opened.
		assertTrue(new File(settings.getApplicationInfo().dataDir, "dualshock_in_builtin.json").exists());
		// The preset sets its flags and also loads values from its built-in profile, such as
		// button C's 106.
		click("pref_key_preset_8");
		assertTrue(prefs.getBoolean("pref_key_touchscreen_on", false));
		assertTrue(prefs.getBoolean("pref_key_read_motion_event_on", false));
		assertFalse(prefs.getBoolean("pref_key_joystick_on", true));
		assertEquals("10Buttons", prefs.getString("pref_key_keyboard_layout", null));
		assertEquals("106", prefs.getString("pref_key_button_c", null));
		assertTrue(prefs.getBoolean("pref_key_right_stick_repeat_on", false));
	}

	@Test
	public void styleChosenWithTheCustomLayoutOffShowsItsButtonsAtOnce() {
		// Button C is disabled until a style that has it is picked, and it becomes enabled without
		// reopening the screen.
		assertFalse(settings.findPreference("pref_key_button_c").isEnabled());
		pick("pref_key_keyboard_layout", "10Buttons");
		assertTrue(settings.findPreference("pref_key_button_c").isEnabled());
		assertTrue(settings.findPreference("pref_key_button_l2").isEnabled());
	}

	@Test
	public void scaleSliderSavesItsValueAndKeepsTheMinimum() {
		click("pref_key_scale");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) shadowOf(dialog).getView();
		// Eight steps down from 10 would reach 2. The saved value stops at the minimum, 5.
		assertEquals(10, bar.getProgress());
		for (int i = 0; i < 8; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("5", prefs.getString("pref_key_scale", null));
	}
}
