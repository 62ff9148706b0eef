package com.norbeno.Selfie;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.norbeno.utility.KeyClassifier;

/**
 * The launcher: enable the keyboard, choose it as input method, test it, and pick the gamepad
 * style (menu mode 2) or the D-pad rotation (menu mode 1) from a context menu.
 */
public class SoftKeyboardLauncher extends Activity {
	int menuMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		findViewById(R.id.launcher_enable).setOnClickListener(new LanguageSettingsClickListener(this));
		findViewById(R.id.launcher_choose).setOnClickListener(new HelpClickListener(this, this));
		findViewById(R.id.launcher_test).setOnClickListener(
				new GamepadEditLaunchListener(this, this, getString(R.string.app_name)));
		findViewById(R.id.launcher_finish).setOnClickListener(new FinishClickListener(this, this));
		View style = findViewById(R.id.launcher_style);
		registerForContextMenu(style);
		style.setOnClickListener(new LauncherMenuOpener(this, this, style));
		View rotate = findViewById(R.id.launcher_rotate);
		registerForContextMenu(rotate);
		rotate.setOnClickListener(new LauncherMenuOpenerAlt(this, this, rotate));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// a long press opens the menu too: each button keeps its own
		menuMode = v.getId() == R.id.launcher_style ? 2 : 1;
		String[] entries;
		if (menuMode == 2) {
			menu.setHeaderTitle(R.string.pref_keyboard_layout);
			entries = getResources().getStringArray(R.array.pref_keyboard_layout_entry);
		} else if (menuMode == 1) {
			menu.setHeaderTitle(R.string.launcher_rotate);
			entries = getResources().getStringArray(R.array.pref_dpad_rotate_entry);
		} else
			return;
		for (int i = 0; i < entries.length; i++)
			menu.add(0, i, i, entries[i]);
	}

	/**
	 * Saves the choice under the same keys as the settings' own dialogs; a gamepad style also
	 * turns the custom layout off, as KeyboardLayoutListener does.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (menuMode == 2) {
			KeyClassifier.putStringPreference(this, "pref_key_keyboard_layout",
					getResources().getStringArray(R.array.pref_keyboard_layout_value)[i]);
			KeyClassifier.putBooleanPreference(this, "pref_key_layout_custom_on", false);
		} else if (menuMode == 1) {
			KeyClassifier.putStringPreference(this, "pref_key_dpad_rotate",
					getResources().getStringArray(R.array.pref_dpad_rotate_value)[i]);
		} else
			return super.onContextItemSelected(item);
		return true;
	}
}
