package com.norbeno.Selfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacroTest {
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	// Add key, then the code's entry in the key list.
	private static void addKey(AlertDialog dialog, String code) {
		click(dialog, R.id.macro_add_button);
		List<String> codes = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.pref_key_list_value));
		ShadowAlertDialog list = shadowOf(latest());
		// The list dialog's rows follow the order of pref_key_list_value, so a code's index there
		// is its row. A code missing from the array gives -1.
		list.clickOnItem(codes.indexOf(code));
	}

	private static void advance(long ms) {
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Committed before the host exists, so the keyboard loads these mappings when it starts.
	 */
	private static ImeHost hostWith(String buttonA, String macro1, String macro2) {
		prefs().edit().putString("pref_key_button_a", buttonA).putString("pref_key_macro_1", macro1)
				.putString("pref_key_macro_2", macro2).commit();
		return new ImeHost().show();
	}

	@Test
	public void dialogEditsAndSavesMacro() {
		SoftKeyboardSettings settings = Robolectric.buildActivity(SoftKeyboardSettings.class).setup().get();
		Preference slot = settings.findPreference("pref_key_macro_1");
		slot.getOnPreferenceClickListener().onPreferenceClick(slot);
		AlertDialog dialog = latest();
		EditText editor = (EditText) dialog.findViewById(R.id.macro_string);
		CheckBox repeat = (CheckBox) dialog.findViewById(R.id.macro_repeat);
		SeekBar duration = (SeekBar) dialog.findViewById(R.id.macro_duration);
		// A fresh slot holds its label and one empty step of 100 ms that does not repeat.
		assertEquals("宏命令1|,100,0", editor.getText().toString());

		addKey(dialog, "29");
		click(dialog, R.id.macro_add_step);
		addKey(dialog, "30");
		addKey(dialog, "31");
		// Removes the last code of the current step, 31, leaving step 2 as 30.
		click(dialog, R.id.macro_del_button);
		click(dialog, R.id.macro_repeat);
		// A key on the bar moves it as a user does, one unit: 100 ms to 200.
		duration.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// A step added and deleted again leaves the text as it was.
		click(dialog, R.id.macro_add_step);
		click(dialog, R.id.macro_del_step);
		assertEquals("宏命令1|29,100,0|30,200,1", editor.getText().toString());

		// The cursor in step 1 shows that step in the box and the bar.
		editor.setSelection(6);
		assertFalse(repeat.isChecked());
		// The bar counts in 100 ms units: progress 1 is 100 ms and 2 is 200 ms.
		assertEquals(1, duration.getProgress());
		editor.setSelection(editor.length());
		assertTrue(repeat.isChecked());
		assertEquals(2, duration.getProgress());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("宏命令1|29,100,0|30,200,1", prefs().getString("pref_key_macro_1", null));
	}

	@Test
	public void buttonPlaysStepsForTheirDurations() {
		// "-100" makes button A play macro 1. The step "29 31" presses both codes together.
		ImeHost host = hostWith("-100", "m|29 31,200,0|30,100,0", "");
		host.controller.setButtonPressed(9, true, false);
		ImeHost.idle();
		assertEquals(Arrays.asList("down 29", "down 31"), host.keys);
		// At 199 ms the first step is still held, so only its two downs have been sent.
		advance(199);
		assertEquals(2, host.keys.size());
		advance(1);
		// At 200 ms the step's codes go up in reverse order (31 then 29), then the next step's
		// down follows at once.
		assertEquals(Arrays.asList("down 29", "down 31", "up 31", "up 29", "down 30"), host.keys);
		advance(100);
		assertEquals("up 30", host.keys.get(5));
		// Releasing after the last step has ended sends nothing more.
		host.controller.setButtonPressed(9, false, false);
		advance(1000);
		assertEquals(6, host.keys.size());
	}

	@Test
	public void repeatingStepRepeatsWhileHeldAndStopsOnRelease() {
		ImeHost host = hostWith("-100", "r|29,100,1|30,100,0", "");
		host.controller.setButtonPressed(9, true, false);
		// The repeating step restarts every 100 ms (at 0, 100 and 200), so 250 ms ends with 29
		// down.
		advance(250);
		assertEquals(Arrays.asList("down 29", "up 29", "down 29", "up 29", "down 29"), host.keys);
		// Release sends the held key's up, and the second step never plays.
		host.controller.setButtonPressed(9, false, false);
		advance(1000);
		assertEquals(Arrays.asList("down 29", "up 29", "down 29", "up 29", "down 29", "up 29"),
				host.keys);

		// A new field drops the pending steps.
		host.keys.clear();
		host.controller.setButtonPressed(9, true, false);
		advance(50);
		// A new input view drops the pending up as well, so only the first down is ever sent.
		host.ime.onStartInputView(host.info, false);
		advance(1000);
		assertEquals(Arrays.asList("down 29"), host.keys);
	}

	@Test
	public void macroListPlaysPickedMacro() {
		// Picked from the list no button is held: the repeating step plays once. Macro 2 is text.
		ImeHost host = hostWith("-200", "r|29,100,1|30,100,0", "Hi|aB");
		// "-200" makes the button open the macro list instead of playing a macro. Row 0 is macro 1
		// and row 1 is macro 2.
		host.controller.setButtonPressed(9, true, false);
		host.controller.setButtonPressed(9, false, false);
		ImeHost.idle();
		shadowOf(latest()).clickOnItem(0);
		advance(1000);
		assertEquals(Arrays.asList("down 29", "up 29", "down 30", "up 30"), host.keys);

		host.keys.clear();
		host.controller.setButtonPressed(9, true, false);
		host.controller.setButtonPressed(9, false, false);
		ImeHost.idle();
		shadowOf(latest()).clickOnItem(1);
		// In the text macro "aB", the code 59 goes down before 30 and up after it.
		advance(1000);
		assertEquals(Arrays.asList("down 29", "up 29", "down 59", "down 30", "up 30", "up 59"),
				host.keys);
	}

	@Test
	public void mappingRules() {
		ButtonMapping macro = new ButtonMapping();
		// Empty parts still count as steps: label, "", "29,5,x", "" gives 4. The text is written
		// back unchanged.
		macro.parse("a||29,5,x|");
		assertEquals(4, macro.size());
		assertEquals("a||29,5,x|", macro.toText());
		macro.parse("");
		assertEquals(0, macro.size());
		assertEquals("", macro.toText());

		// Missing fields read as ",100,0"; the label and absent steps take no edits.
		macro.parse("m|29|30 31,250,1");
		assertEquals(100, macro.getDuration(1));
		assertEquals(250, macro.getDuration(2));
		assertTrue(macro.isRepeating(2));
		assertFalse(macro.isRepeating(1));
		// Index 0 is the label and 3 is past the last step, so those two calls change nothing.
		macro.setDuration(1, 300);
		macro.setDuration(0, 300);
		macro.setDuration(3, 300);
		macro.removeLastCode(2);
		macro.setRepeating(2, false);
		macro.addCode(1, "7");
		assertEquals("m|29 7,300,0|30,250,0", macro.toText());
		// The label reads a duration of 0.
		assertEquals(0, macro.getDuration(0));
		macro.removeLastCode(2);
		macro.removeLastCode(2);
		macro.addCode(2, "8");
		// Once the last code is removed, the step can take a new code.
		assertArrayEquals(new int[] { 8 }, macro.getCodes(2));
		assertArrayEquals(new int[0], macro.getCodes(0));

		// Text form: a label and text with no ','.
		assertTrue(ButtonMapping.isTextMacro("Hi|a<"));
		assertFalse(ButtonMapping.isTextMacro("m|29,100,0"));
		assertFalse(ButtonMapping.isTextMacro("m|"));
		assertFalse(ButtonMapping.isTextMacro("m"));
		// Each character of the text becomes one 100 ms step of its codes, and the label is kept.
		macro.parse("Hi|a B<");
		macro.buildFromText();
		assertEquals("Hi|29,100,0|62,100,0|59 30,100,0|57 30,100,0", macro.toText());
	}
}
