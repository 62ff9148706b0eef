/*
 * Preference activity that shows and maintains the pad and key-mapping settings, and saves or
 * loads them as JSON profile files. onCreate inflates the screen, copies the bundled builtin
 * profile assets, attaches click and change listeners, calls refreshSummaries and then registers
 * itself as the shared-preference listener. That listener reruns refreshSummaries whenever a
 * profile-relevant key changes. Loading a profile unregisters the listener, bulk-writes the
 * default SharedPreferences through loadOrSaveProfile and then restarts the activity so the screen
 * is rebuilt. Button coordinates come from a layout preset filled into a Point array, and every
 * place that writes, reads, saves or restores them uses the same fifteen button ids.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.norbeno.utility.AssetCopier;
import com.norbeno.utility.KeyClassifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftKeyboardSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set from outside this class. While it is non-null, onSharedPreferenceChanged forwards key
     * codes captured in pref_key_hardkey_mapping_temp to its handler.
     */
    public HardKeyMapper hardKeyMapper = null;
    /**
     * Parallel arrays for the full key list, filled by loadKeyLists(true) late in
     * refreshSummaries. keyEntries[i] is the label for keyValues[i], and both feed the hard-key
     * summaries through HardKeyMapper.describeHardkey.
     */
    public CharSequence[] keyEntries;
	public CharSequence[] keyValues;
	/**
	 * Same layout as keyEntries and keyValues, but built with the 默认 first label. setListEntries
	 * installs these on every button mapping list, so loadKeyLists(false) must run before it.
	 */
	private CharSequence[] keyEntriesDefault;
	private CharSequence[] keyValuesDefault;
	/**
	 * When true, profile loads keep the change listener registered and skip the activity restart.
	 * Preference changes are then coalesced through refreshHandler instead of refreshing the
	 * screen at once.
	 */
	private boolean batchMode = false;
	/**
	 * Created at the end of onCreate, before the listener is registered. In batch mode it receives
	 * message 1, which is posted again on every change so only the latest one survives its
	 * one-second delay.
	 */
	private SettingsRefreshHandler refreshHandler;

	/**
	 * Coordinates and similar numbers are stored as strings, so this reads the string with an
	 * empty fallback and parses it. A missing, empty or non-numeric value yields def.
	 */
	private static int readIntPref(SharedPreferences sharedPrefs, String key, int def) {
		return parseIntOr(sharedPrefs.getString(key, ""), def);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
	 * out-of-int-range text, so all of these return def. Example: "120" gives 120, "-1" gives -1,
	 * and "abc" or "" gives def.
	 */
	public static int parseIntOr(String text, int def) {
		int v;
		try {
			v = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			v = def;
		}
		return v;
	}

	/**
	 * Pushes one button's preset position into its _x and _y preferences. When writeRaw is set, it
	 * also resets the _scale preference: to empty for a default reset, otherwise to "10". buttonId
	 * indexes buttonPoint directly, so it must be below the array length (31 where
	 * updateLayoutPrefs builds the array).
	 */
	private static void applyButtonPoints(Context ctx, PreferenceScreen preferenceScreen,
			int buttonId, boolean writeRaw, boolean isDefault, Point[] buttonPoint) {
		int x = buttonPoint[buttonId].x;
		int y = buttonPoint[buttonId].y;
		String baseKey = PadButton.prefKeyForButton(buttonId);
		String xKey = baseKey + "_x";
		String yKey = baseKey + "_y";
		applyCoordPref(ctx, preferenceScreen, xKey, x, writeRaw, isDefault);
		applyCoordPref(ctx, preferenceScreen, yKey, y, writeRaw, isDefault);
		String scaleKey = baseKey + "_scale";
		if (writeRaw) {
			String s = isDefault ? "" : String.valueOf(10);
			KeyClassifier.putStringPreference(ctx, scaleKey, s);
		}
	}

	private static void applyCoordPref(Context ctx, PreferenceScreen preferenceScreen,
			String key, int value, boolean writeRaw, boolean isDefault) {
		// A default reset writes an empty string, which later parses back to whatever fallback the
		// reader supplies. Otherwise the decimal value is written.
		String s = isDefault ? "" : String.valueOf(value);
		ListPreference lp = null;
		if (preferenceScreen != null) {
			lp = (ListPreference) preferenceScreen.findPreference(key);
		}
		// With the preference on screen, setValue stores the text through the preference itself.
		// Without it, the value goes straight to storage via KeyClassifier, and only when writeRaw
		// is set.
		if (lp != null) {
			if (writeRaw) {
				lp.setValue(s);
			}
			// The summary shows the stored value, not the preset, and falls back to the preset
			// only when the stored text does not parse. Example: stored "" with preset 120 shows
			// "120"; stored "-1" shows "Hide"; stored "0" shows "Center".
			int storedValue = parseIntOr(lp.getValue(), value);
			String summary = String.valueOf(storedValue);
			switch (storedValue) {
			case -1:
				summary = "Hide";
				break;
			case 0:
				summary = "Center";
				break;
			}
			lp.setSummary(summary);
		} else if (writeRaw) {
			KeyClassifier.putStringPreference(ctx, key, s);
		}
	}

	/**
	 * Re-applies the selected layout. With the layout list on screen, its value is written back
	 * through the list. Without a screen, the stored layout (or the resource default when absent)
	 * is copied back into storage so the key is present. Every tracked button coordinate is then
	 * rewritten from that layout's preset with writeRaw on.
	 */
	public static void applyKeyboardLayout(Context ctx, PreferenceScreen preferenceScreen, boolean isDefault) {
		ListPreference keyboardLayout = null;
		if (preferenceScreen != null) {
			keyboardLayout = (ListPreference) preferenceScreen
					.findPreference("pref_key_keyboard_layout");
		}
		if (keyboardLayout != null) {
			keyboardLayout.setValue(keyboardLayout.getValue());
		} else {
			String keyboardName = KeyClassifier
					.getStringPreference(ctx, "pref_key_keyboard_layout",
							ctx.getString(R.string.pref_keyboard_layout));
			KeyClassifier.putStringPreference(ctx, "pref_key_keyboard_layout", keyboardName);
		}
		updateLayoutPrefs(ctx, preferenceScreen, true, isDefault);
	}


	/**
	 * Fills a Point array from the named layout preset and hands fifteen button ids to
	 * applyButtonPoints. With writeRaw false, as refreshSummaries calls it, nothing is stored and
	 * only the summaries of on-screen coordinate lists change. The id list matches
	 * loadPointsFromPrefs, putButtonDefaults and putButtonFromJson. A button added to one list
	 * must be added to all four, or its position will be shown, saved and restored inconsistently.
	 */
	private static void updateLayoutPrefs(Context ctx,
			PreferenceScreen preferenceScreen, boolean writeRaw, boolean isDefault) {
		// Size 31 covers the largest id used here, 26. Every Point starts at (0,0) before the
		// preset fills it.
		Point[] buttonPoint = new Point[31];
		for (int i = 0; i < buttonPoint.length; i++) {
			buttonPoint[i] = new Point();
		}
		ListPreference lp = null;
		if (preferenceScreen != null) {
			lp = (ListPreference) preferenceScreen.findPreference("pref_key_keyboard_layout");
		}
		// The on-screen list wins over storage. With no screen, the stored layout is read with the
		// resource default as fallback.
		String keyboardName = lp != null ? lp.getValue().toString() : KeyClassifier.getStringPreference(ctx,
				"pref_key_keyboard_layout", ctx.getString(R.string.pref_keyboard_layout));
		KeyEventSender.applyLayoutPreset(keyboardName, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 0, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 9, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 10, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 11, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 12, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 13, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 14, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 15, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 16, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 19, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 20, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 17, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 18, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 25, writeRaw, isDefault, buttonPoint);
		applyButtonPoints(ctx, preferenceScreen, 26, writeRaw, isDefault, buttonPoint);
	}

	/**
	 * Loads a builtin profile (name_builtin.json) or a user profile (name_profile.json) from the
	 * app data directory, without the version check, then restarts the activity. Outside batch
	 * mode the change listener is removed first, so the bulk writes do not each refresh the
	 * screen. The cast requires ctx to be the listener, or it throws ClassCastException. The new
	 * activity instance registers the listener again in onCreate.
	 */
	private void loadProfile(Context ctx, String profileName, boolean isBuiltin) {
		if (!batchMode) {
			PreferenceManager.getDefaultSharedPreferences(ctx)
					.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) ctx);
		}
		if (!loadOrSaveProfile(
				this.getApplicationInfo().dataDir,
				profileName + (isBuiltin ? "_builtin" : "_profile") + ".json", false,
				false)) {
			Toast.makeText(ctx, "Problem loading profile", Toast.LENGTH_LONG)
					.show();
		} else {
			// Only user profiles become the current save name; builtin presets leave
			// pref_key_save_profile as it was. isProfileSettingKey excludes that key, so this
			// write does not trigger a refresh.
			if (!isBuiltin) {
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("pref_key_save_profile", profileName);
				editor.commit();
			}
		}
		if (!batchMode) {
			// Relaunching its own intent with CLEAR_TOP and no animation rebuilds the preference
			// screen from the newly stored values, instead of patching each widget.
			startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION));
		}
	}
	/**
	 * Appends ten macro entries to a key list. With getlabel, these are the described stored
	 * macros pref_key_macro_1 to pref_key_macro_10. Otherwise they are the key values -100 down to
	 * -109: macro i maps to -100-(i-1), so macro 1 is -100 and macro 10 is -109. Both modes add
	 * entries in the same order, so label and value lists built separately stay index-aligned.
	 */
	public static void fillMacroEntries(Context ctx, ArrayList entryList,
			boolean getlabel) {
		for (int i = 1; i <= 10; i++) {
			if (getlabel) {
				String macroValue = MacroPreference.loadMacro(ctx,
						"pref_key_macro_" + i);
				String macroLabel = describeMacro(macroValue, i);
				entryList.add(macroLabel);
			} else {
				String macroValue = String.valueOf(
                        -100 - (i - 1));
				entryList.add(macroValue);
			}
		}
	}

	/**
	 * Overwrites the caller's points with stored coordinates for the fifteen tracked buttons. A
	 * missing, empty or unparsable coordinate keeps the point's current value. buttonPoint needs
	 * at least 27 entries, and each indexed entry must be non-null.
	 */
	public static void loadPointsFromPrefs(Context ctx, Point[] buttonPoint) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (sharedPrefs != null) {
			readButtonPoint(sharedPrefs, 0, buttonPoint);
			readButtonPoint(sharedPrefs, 9, buttonPoint);
			readButtonPoint(sharedPrefs, 10, buttonPoint);
			readButtonPoint(sharedPrefs, 11, buttonPoint);
			readButtonPoint(sharedPrefs, 12, buttonPoint);
			readButtonPoint(sharedPrefs, 13, buttonPoint);
			readButtonPoint(sharedPrefs, 14, buttonPoint);
			readButtonPoint(sharedPrefs, 15, buttonPoint);
			readButtonPoint(sharedPrefs, 16, buttonPoint);
			readButtonPoint(sharedPrefs, 19, buttonPoint);
			readButtonPoint(sharedPrefs, 20, buttonPoint);
			readButtonPoint(sharedPrefs, 17, buttonPoint);
			readButtonPoint(sharedPrefs, 18, buttonPoint);
			readButtonPoint(sharedPrefs, 25, buttonPoint);
			readButtonPoint(sharedPrefs, 26, buttonPoint);
		}
	}

	private static void putBoolean(SharedPreferences.Editor editor, String key,
			boolean value) {
		editor.putBoolean(key, value);
	}

	/**
	 * Copies one button's coordinates from a profile only when the profile has them, so a missing
	 * x or y keeps the current stored value. The scale key, by contrast, is written as empty when
	 * absent.
	 */
	private static void putButtonFromJson(SharedPreferences.Editor editor,
			JSONObject jSonObject, int buttonId) {
		String baseKey = PadButton.prefKeyForButton(buttonId);
		String xKey = baseKey + "_x";
		String yKey = baseKey + "_y";
		putStringFromJson(editor, jSonObject, xKey, "", true);
		putStringFromJson(editor, jSonObject, yKey, "", true);
		String scaleKey = baseKey + "_scale";
		putStringFromJson(editor, jSonObject, scaleKey, "", false);
	}

	/**
	 * Writes a string preference from the profile. JSONObject.getString throws JSONException when
	 * the key is missing, which leaves json null. noUseValueIfAbsent then decides between keeping
	 * the stored value (true) and writing the fallback value (false). Non-string JSON values are
	 * coerced to their text form.
	 */
	private static void putStringFromJson(SharedPreferences.Editor editor, JSONObject jsonObject,
			String key, String value, boolean noUseValueIfAbsent) {
		String json = null;
		try {
			json = jsonObject.getString(key);
		} catch (JSONException e) {
		}
		if (json != null) {
			editor.putString(key, json);
		} else {
			if (!noUseValueIfAbsent) {
				editor.putString(key, value);
			}
		}
	}

	/**
	 * Boolean counterpart. Only the exact, case-sensitive text "true" becomes true, so "false",
	 * "TRUE" and "1" all become false. Profiles written by putBoolDefault hold "true"/"false"
	 * strings, and a JSON boolean true is coerced to "true", so both round-trip.
	 */
	private static void putBoolFromJson(SharedPreferences.Editor editor,
			JSONObject jSonObject, String key, boolean value,
			boolean noUseValueIfAbsent) {
		String json = null;
		try {
			json = jSonObject.getString(key);
		} catch (JSONException e) {
		}
		if (json != null) {
			editor.putBoolean(key, json.contentEquals("true"));
		} else {
			if (!noUseValueIfAbsent) {
				editor.putBoolean(key, value);
			}
		}
	}

	/**
	 * Reads one button's coordinates, using the point's current values as fallbacks.
	 */
	private static void readButtonPoint(SharedPreferences sharedPrefs,
			int buttonId, Point[] buttonPoint) {
		String baseKey = PadButton.prefKeyForButton(buttonId);
		String xKey = baseKey + "_x";
		String yKey = baseKey + "_y";
		buttonPoint[buttonId].x = readIntPref(sharedPrefs, xKey, buttonPoint[buttonId].x);
		buttonPoint[buttonId].y = readIntPref(sharedPrefs, yKey, buttonPoint[buttonId].y);
	}

	/**
	 * Adds a button's x, y and scale to the profile map only when they are non-empty. Buttons
	 * still at their layout default are therefore left out of the saved file.
	 */
	private static void putButtonDefaults(SharedPreferences sharedPrefs,
			HashMap profile, int buttonId) {
		String baseKey = PadButton.prefKeyForButton(buttonId);
		String xKey = baseKey + "_x";
		String yKey = baseKey + "_y";
		String scaleKey = baseKey + "_scale";
		putStringDefault(sharedPrefs, profile, xKey, "", true);
		putStringDefault(sharedPrefs, profile, yKey, "", true);
		putStringDefault(sharedPrefs, profile, scaleKey, "", true);
	}

	/**
	 * Copies a stored string, or the given fallback when it is unset, into the profile map. With
	 * excludeDefault, an empty result is skipped entirely, so that key is absent from the JSON.
	 */
	private static void putStringDefault(SharedPreferences sharedPrefs, HashMap profile,
			String key, String value, boolean excludeDefault) {
		String sValue = sharedPrefs.getString(key, value);
		if (excludeDefault) {
			if (sValue.length() <= 0) {
				return;
			}
		}
		profile.put(key, sValue);
	}

	/**
	 * Booleans are saved as the strings "true" and "false", which putBoolFromJson reads back.
	 */
	private static void putBoolDefault(SharedPreferences sharedPrefs,
			HashMap profile, String key, boolean value) {
		boolean bValue = sharedPrefs.getBoolean(key, value);
		profile.put(key, bValue ? "true" : "false");
	}

	/**
	 * Fills the load and delete lists with the user profile names found in the app data directory,
	 * sorted, with each bare name used as both label and value. A missing directory, a null
	 * listing or a SecurityException gives empty lists. Both list preferences must exist on the
	 * screen, since the lookups are not null-checked.
	 */
	private void populateProfileLists(PreferenceScreen preferenceScreen) {

		CharSequence[] entries = null;
		try {
			File dir = new File(this.getApplicationInfo().dataDir);
			if (dir.exists()) {
				String[] profiles = dir.list(new ProfileFileFilter(this));
				if (profiles != null) {
					entries = new CharSequence[profiles.length];
					for (int i = 0; i < profiles.length; i++) {
						// Strips the 13-character _profile.json suffix, so race_profile.json
						// becomes race. Each name the filter accepts must be at least that long,
						// or substring throws.
						entries[i] = profiles[i].substring(
								0,
								profiles[i].length()
										- "_profile.json".length());
					}
					Arrays.sort(entries);
				}
			}
		} catch (SecurityException e) {
		}
		if (entries == null) {
			entries = new CharSequence[0];
		}
		ListPreference listPreference = (ListPreference) preferenceScreen
				.findPreference("pref_key_load_profile");
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entries);
		listPreference = (ListPreference) preferenceScreen
				.findPreference("pref_key_delete_profile");
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entries);
	}


	/**
	 * Titles a button's _x and _y coordinate preferences with its display name plus a horizontal
	 * or vertical suffix. Preferences missing from the screen are skipped.
	 */
	private static void setAxisTitles(PreferenceScreen preferenceScreen,
			int buttonId, String title) {
		String baseKey = PadButton.prefKeyForButton(buttonId);
		String xKey = baseKey + "_x";
		String yKey = baseKey + "_y";
		setPrefTitle(preferenceScreen, xKey, title + "（水平）");
		setPrefTitle(preferenceScreen, yKey, title + "（垂直）");
	}

	/**
	 * Installs the default key list on one mapping preference and shows the label that matches its
	 * stored value. getEntry returns null when the value is not in the list, so a stored "999"
	 * gives the summary "key 999".
	 */
	private void setListEntries(PreferenceScreen preferenceScreen, String key) {
		ListPreference listPreference = (ListPreference) preferenceScreen
				.findPreference(key);
		if (listPreference != null) {
			listPreference.setEntries(keyEntriesDefault);
			listPreference.setEntryValues(keyValuesDefault);
			CharSequence entry = listPreference.getEntry();
			if (entry == null) {
				entry = "key " + listPreference.getValue();
			}
			listPreference.setSummary(entry);
		}
	}

	/**
	 * Keys absent from the screen are ignored.
	 */
	private static void setPrefTitle(PreferenceScreen preferenceScreen,
			String key, String title) {
		Preference p = preferenceScreen.findPreference(key);
		if (p != null) {
			p.setTitle(title);
		}
	}

	/**
	 * Keys absent from the screen are ignored.
	 */
	private static void setPrefEnabled(PreferenceScreen preferenceScreen,
			String key, boolean value) {
		Preference p = preferenceScreen.findPreference(key);
		if (p != null) {
			p.setEnabled(value);
		}
	}

	// Applies one of the built-in input presets and loads its bundled profile.
	static void applyPreset(SoftKeyboardSettings settings, int preset) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(settings);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				// Each preset commits its input-source switches before loading a profile, because
				// loadProfile restarts the activity and the new screen reads storage. Keys a case
				// does not mention keep their previous values, and unknown preset numbers do
				// nothing. The listener is still registered here, so each commit can trigger
				// refreshSummaries.
				switch (preset) {
				case 1:
					// touchscreen_on and joystick_on are also profile keys, read with
					// noUseValueIfAbsent set. A builtin file that contains them overrides what the
					// case writes here. The bluez, analog, motion-event and hardkey-mapping
					// switches are not read from profiles.
					putBoolean(editor, "pref_key_joystick_on", true);
					putBoolean(editor, "pref_key_touchscreen_on", false);
					putBoolean(editor, "pref_key_bluez_on", false);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "dualshock", true);
					break;
				case 2:
					putBoolean(editor, "pref_key_joystick_on", true);
					putBoolean(editor, "pref_key_touchscreen_on", false);
					putBoolean(editor, "pref_key_bluez_on", true);
					putBoolean(editor, "pref_key_analog_on", true);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "dualshock", true);
					break;
				case 3:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", true);
					putBoolean(editor, "pref_key_bluez_on", true);
					putBoolean(editor, "pref_key_analog_on", true);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "dualshock", true);
					break;
				case 4:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", true);
					putBoolean(editor, "pref_key_bluez_on", false);
					putBoolean(editor, "pref_key_hardkey_mapping_on", true);
					editor.commit();
					settings.loadProfile(settings, "xperiaplay_in", true);
					break;
				case 5:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", false);
					putBoolean(editor, "pref_key_bluez_on", false);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "xperiaplay", true);
					break;
				case 6:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", false);
					putBoolean(editor, "pref_key_bluez_on", true);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "xperiaplay", true);
					break;
				case 7:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", false);
					putBoolean(editor, "pref_key_bluez_on", false);
					putBoolean(editor, "pref_key_read_motion_event_on", false);
					editor.commit();
					settings.loadProfile(settings, "gamepad", true);
					break;
				case 8:
					putBoolean(editor, "pref_key_joystick_on", false);
					putBoolean(editor, "pref_key_touchscreen_on", true);
					putBoolean(editor, "pref_key_bluez_on", false);
					putBoolean(editor, "pref_key_analog_on", true);
					putBoolean(editor, "pref_key_read_motion_event_on", true);
					putBoolean(editor, "pref_key_hardkey_mapping_on", true);
					editor.commit();
					settings.loadProfile(settings, "dualshock_in", true);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Loads a user profile, resolved as name_profile.json in the app data directory.
	 */
	static void loadNamedProfile(SoftKeyboardSettings settings, Context ctx, String name) {
		settings.loadProfile(ctx, name, false);
	}

	/**
	 * Re-applies the selected layout's preset positions with the listener detached. The coordinate
	 * writes made by applyKeyboardLayout reach storage without running onSharedPreferenceChanged
	 * for each key; the listener is re-attached afterwards.
	 */
	static void reapplyLayout(SoftKeyboardSettings settings, PreferenceScreen preferenceScreen, boolean isDefault) {
		Context ctx = preferenceScreen.getContext();
		PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(settings);
		applyKeyboardLayout(ctx, preferenceScreen, isDefault);
		PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(settings);
	}

	/**
	 * Wires a preset entry to a PreferenceClickListener carrying its preset number, or disables
	 * the entry when the preset is not usable. Keys missing from the screen are ignored.
	 */
	private void setPresetClick(String key, int num, boolean isButtonEnable) {
		PreferenceScreen root = this.getPreferenceScreen();
		Preference p = root.findPreference(key);
		if (p != null) {
			if (isButtonEnable) {
				p.setOnPreferenceClickListener(new PreferenceClickListener(
						this, num));
			} else {
				p.setEnabled(false);
			}
		}
	}

	/**
	 * Builds matching label and value arrays. true fills the public full lists (first label 清除映射);
	 * false fills the default lists (first label 默认). In both cases the first value is "0".
	 */
	private void loadKeyLists(boolean getAllKeys) {
		if (getAllKeys) {
			keyEntries = buildKeyOptions(this, getAllKeys, true);
			keyValues = buildKeyOptions(this, getAllKeys, false);
		} else {
			keyEntriesDefault = buildKeyOptions(this, getAllKeys, true);
			keyValuesDefault = buildKeyOptions(this, getAllKeys, false);
		}
	}

	/**
	 * Writes the current settings as a profile to dir/fileName and returns false on file errors.
	 */
	static boolean saveProfile(SoftKeyboardSettings settings, String dir, String fileName) {
		return settings.loadOrSaveProfile(dir, fileName, true, false);
	}
	
	/**
	 * Returns false only for pref_key_save_profile, pref_key_hardkey_mapping_temp and last_dir.
	 * Every other key, and null, counts as a profile setting, so onSharedPreferenceChanged
	 * refreshes the screen on it. Example: pref_key_button_a gives true; last_dir gives false.
	 */
	public static boolean isProfileSettingKey(String key) {
		return (key == null)
				|| (!key.contentEquals("pref_key_save_profile")
						&& !key.contentEquals("pref_key_hardkey_mapping_temp") && !key
							.contentEquals("last_dir"));
	}

	/**
	 * Saves (store) or loads one JSON profile file at dir/fileName, using a fixed key list that
	 * matches on both sides. Saving reads each key from the default SharedPreferences, with
	 * resource defaults as fallbacks. Loading parses the whole file and writes the keys through
	 * one editor committed at the end; strict demands pref_key_profile_version "1". Returns false
	 * on a missing file, an IO or JSON error, a null editor or a failed version check, and true
	 * otherwise.
	 */
	private boolean loadOrSaveProfile(String dir, String fileName,
			boolean store, boolean strict) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Resources res = this.getResources();
		if (store) {
			HashMap profile = new HashMap();
			// The version is read with fallback "1" and is never excluded, so every saved profile
			// carries it. Loading never writes it back into preferences.
			putStringDefault(sharedPrefs, profile, "pref_key_profile_version", "1", false);
			putBoolDefault(sharedPrefs, profile, "pref_key_8way_on", res.getBoolean(R.bool.pref_default_8way_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_start_on", res.getBoolean(R.bool.pref_default_start_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_stick_on", res.getBoolean(R.bool.pref_default_stick_on));
			putStringDefault(sharedPrefs, profile, "pref_key_button_up", res.getString(R.string.pref_default_button_up), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_down", res.getString(R.string.pref_default_button_down), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_left", res.getString(R.string.pref_default_button_left), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_right", res.getString(R.string.pref_default_button_right), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_up_left", res.getString(R.string.pref_default_button_up_left), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_up_right", res.getString(R.string.pref_default_button_up_right), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_down_left", res.getString(R.string.pref_default_button_down_left), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_down_right", res.getString(R.string.pref_default_button_down_right), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_a", res.getString(R.string.pref_default_button_a), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_b", res.getString(R.string.pref_default_button_b), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_c", res.getString(R.string.pref_default_button_c), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_x", res.getString(R.string.pref_default_button_x), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_y", res.getString(R.string.pref_default_button_y), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_z", res.getString(R.string.pref_default_button_z), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_lb", res.getString(R.string.pref_default_button_lb), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_rb", res.getString(R.string.pref_default_button_rb), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_l2", res.getString(R.string.pref_default_button_l2), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_r2", res.getString(R.string.pref_default_button_r2), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_start", res.getString(R.string.pref_default_button_start), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_select", res.getString(R.string.pref_default_button_select), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_tilt_up", res.getString(R.string.pref_default_button_tilt_up), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_tilt_down", res.getString(R.string.pref_default_button_tilt_down), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_tilt_left", res.getString(R.string.pref_default_button_tilt_left), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_tilt_right", res.getString(R.string.pref_default_button_tilt_right), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_right_stick_up", res.getString(R.string.pref_default_button_right_stick_up), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_right_stick_down", res.getString(R.string.pref_default_button_right_stick_down), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_right_stick_left", res.getString(R.string.pref_default_button_right_stick_left), false);
			putStringDefault(sharedPrefs, profile, "pref_key_button_right_stick_right", res.getString(R.string.pref_default_button_right_stick_right), false);
			putStringDefault(sharedPrefs, profile, "pref_key_keyboard_layout", res.getString(R.string.pref_default_keyboard_layout), false);
			// Thirty hard-key slots, pref_key_hardkey_1 to pref_key_hardkey_30, all with the same
			// resource default.
			for (int i = 1; i <= 30; ++i) {
				putStringDefault(sharedPrefs, profile, "pref_key_hardkey_" + i, res.getString(R.string.pref_default_hardkey), false);
			}
			putBoolDefault(sharedPrefs, profile, "pref_key_layout_custom_on", res.getBoolean(R.bool.pref_default_layout_custom_on));
			// Button coordinates and scales are saved only when non-empty.
			putButtonDefaults(sharedPrefs, profile, 0);
			putButtonDefaults(sharedPrefs, profile, 9);
			putButtonDefaults(sharedPrefs, profile, 10);
			putButtonDefaults(sharedPrefs, profile, 11);
			putButtonDefaults(sharedPrefs, profile, 12);
			putButtonDefaults(sharedPrefs, profile, 13);
			putButtonDefaults(sharedPrefs, profile, 14);
			putButtonDefaults(sharedPrefs, profile, 15);
			putButtonDefaults(sharedPrefs, profile, 16);
			putButtonDefaults(sharedPrefs, profile, 19);
			putButtonDefaults(sharedPrefs, profile, 20);
			putButtonDefaults(sharedPrefs, profile, 17);
			putButtonDefaults(sharedPrefs, profile, 18);
			putButtonDefaults(sharedPrefs, profile, 25);
			putButtonDefaults(sharedPrefs, profile, 26);
			putBoolDefault(sharedPrefs, profile, "pref_key_touchscreen_on", res.getBoolean(R.bool.pref_default_touchscreen_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_joystick_on", res.getBoolean(R.bool.pref_default_joystick_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_digital_stick_on", res.getBoolean(R.bool.pref_default_digital_stick_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_right_stick_repeat_on", res.getBoolean(R.bool.pref_default_right_stick_repeat_on));
			putBoolDefault(sharedPrefs, profile, "pref_key_pan_bounded_on", res.getBoolean(R.bool.pref_default_pan_bounded_on));
			// Every map value is a String, so the JSON holds only string values.
			JSONObject jSonObject = new JSONObject(profile);
			File target = new File(dir, fileName);
			try {
				FileOutputStream o = new FileOutputStream(target);
				try {
					// getBytes here and new String(bytes) on load both use the platform default
					// charset.
					o.write(jSonObject.toString().getBytes());
					o.flush();
				} finally {
					o.close();
				}
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		} else {
			File target = new File(dir, fileName);
			try {
				FileInputStream i = new FileInputStream(target);
				// The buffer is sized from the file length, and readFully must fill it exactly. A
				// shorter read raises EOFException, which is an IOException, so the load returns
				// false.
				byte[] bytes = new byte[(int) target.length()];
				try {
					new DataInputStream(i).readFully(bytes);
				} finally {
					i.close();
				}
				JSONObject jSonObject = new JSONObject(new String(bytes));
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					boolean okay = true;
					// Only imports from the file picker pass strict; builtin and named profiles
					// load without any version key. The comparison ignores case, which changes
					// nothing for "1".
					if (strict) {
						okay = false;
						String version = null;
						try {
							version = jSonObject.getString("pref_key_profile_version");
						} catch (JSONException e) {
						}
						if (version != null && "1".equalsIgnoreCase(version)) {
							okay = true;
						}
					}
					if (okay) {
						// For most keys, a profile that lacks them resets the preference to its
						// resource default (noUseValueIfAbsent false). Loading is therefore a full
						// replacement rather than a merge.
						putBoolFromJson(editor, jSonObject, "pref_key_8way_on", res.getBoolean(R.bool.pref_default_8way_on), false);
						putBoolFromJson(editor, jSonObject, "pref_key_start_on", res.getBoolean(R.bool.pref_default_start_on), false);
						putBoolFromJson(editor, jSonObject, "pref_key_stick_on", res.getBoolean(R.bool.pref_default_stick_on), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_up", res.getString(R.string.pref_default_button_up), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_down", res.getString(R.string.pref_default_button_down), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_left", res.getString(R.string.pref_default_button_left), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_right", res.getString(R.string.pref_default_button_right), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_up_left", res.getString(R.string.pref_default_button_up_left), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_up_right", res.getString(R.string.pref_default_button_up_right), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_down_left", res.getString(R.string.pref_default_button_down_left), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_down_right", res.getString(R.string.pref_default_button_down_right), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_a", res.getString(R.string.pref_default_button_a), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_b", res.getString(R.string.pref_default_button_b), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_c", res.getString(R.string.pref_default_button_c), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_x", res.getString(R.string.pref_default_button_x), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_y", res.getString(R.string.pref_default_button_y), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_z", res.getString(R.string.pref_default_button_z), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_lb", res.getString(R.string.pref_default_button_lb), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_rb", res.getString(R.string.pref_default_button_rb), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_l2", res.getString(R.string.pref_default_button_l2), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_r2", res.getString(R.string.pref_default_button_r2), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_start", res.getString(R.string.pref_default_button_start), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_select", res.getString(R.string.pref_default_button_select), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_tilt_up", res.getString(R.string.pref_default_button_tilt_up), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_tilt_down", res.getString(R.string.pref_default_button_tilt_down), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_tilt_left", res.getString(R.string.pref_default_button_tilt_left), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_tilt_right", res.getString(R.string.pref_default_button_tilt_right), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_right_stick_up", res.getString(R.string.pref_default_button_right_stick_up), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_right_stick_down", res.getString(R.string.pref_default_button_right_stick_down), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_right_stick_left", res.getString(R.string.pref_default_button_right_stick_left), false);
						putStringFromJson(editor, jSonObject, "pref_key_button_right_stick_right", res.getString(R.string.pref_default_button_right_stick_right), false);
						putStringFromJson(editor, jSonObject, "pref_key_keyboard_layout", res.getString(R.string.pref_default_keyboard_layout), false);
						for (int i2 = 1; i2 <= 30; ++i2) {
							putStringFromJson(editor, jSonObject, "pref_key_hardkey_" + i2, res.getString(R.string.pref_default_hardkey), false);
						}
						putBoolFromJson(editor, jSonObject, "pref_key_layout_custom_on", res.getBoolean(R.bool.pref_default_layout_custom_on), false);
						putButtonFromJson(editor, jSonObject, 0);
						putButtonFromJson(editor, jSonObject, 9);
						putButtonFromJson(editor, jSonObject, 10);
						putButtonFromJson(editor, jSonObject, 11);
						putButtonFromJson(editor, jSonObject, 12);
						putButtonFromJson(editor, jSonObject, 13);
						putButtonFromJson(editor, jSonObject, 14);
						putButtonFromJson(editor, jSonObject, 15);
						putButtonFromJson(editor, jSonObject, 16);
						putButtonFromJson(editor, jSonObject, 19);
						putButtonFromJson(editor, jSonObject, 20);
						putButtonFromJson(editor, jSonObject, 17);
						putButtonFromJson(editor, jSonObject, 18);
						putButtonFromJson(editor, jSonObject, 25);
						putButtonFromJson(editor, jSonObject, 26);
						// These five switches use noUseValueIfAbsent true, so a profile without
						// them keeps the current values, such as those applyPreset commits just
						// before.
						putBoolFromJson(editor, jSonObject, "pref_key_touchscreen_on", res.getBoolean(R.bool.pref_default_touchscreen_on), true);
						putBoolFromJson(editor, jSonObject, "pref_key_joystick_on", res.getBoolean(R.bool.pref_default_joystick_on), true);
						putBoolFromJson(editor, jSonObject, "pref_key_digital_stick_on", res.getBoolean(R.bool.pref_default_digital_stick_on), true);
						putBoolFromJson(editor, jSonObject, "pref_key_right_stick_repeat_on", res.getBoolean(R.bool.pref_default_right_stick_repeat_on), true);
						putBoolFromJson(editor, jSonObject, "pref_key_pan_bounded_on", res.getBoolean(R.bool.pref_default_pan_bounded_on), true);
						// One commit covers the whole profile; any change listener still
						// registered is notified after it.
						editor.commit();
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (JSONException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a key picker list from the pref_key_list_entry (labels) or pref_key_list_value
	 * (values) resource array. A leading entry comes first: value "0", labelled 清除映射 for the full
	 * list or 默认 for the default list. Arrays longer than 20 items also get the ten macro entries,
	 * so 30 resource items give 1 + 30 + 10 = 41 options. Labels and values stay index-aligned
	 * only if both arrays have the same length, since each call tests its own array.
	 */
	public static CharSequence[] buildKeyOptions(Context ctx, boolean getAllKeys, boolean getKeyLabel) {
		Resources r = ctx.getResources();
		CharSequence[] keyItems = r
				.getTextArray(getKeyLabel ? R.array.pref_key_list_entry
						: R.array.pref_key_list_value);
		ArrayList entryList = new ArrayList();
		String firstEntry = "0";
		if (getKeyLabel) {
			firstEntry = getAllKeys ? "清除映射" : "默认";
		}
		entryList.add(firstEntry);
		for (int i = 0; i < keyItems.length; i++) {
			entryList.add(keyItems[i]);
		}
		if (keyItems.length > 20) {
			fillMacroEntries(ctx, entryList, getKeyLabel);
		}
		CharSequence[] keyOptions = new CharSequence[entryList.size()];
		for (int i = 0; i < entryList.size(); i++) {
			keyOptions[i] = (CharSequence) entryList.get(i);
		}
		entryList.clear();
		return keyOptions;
	}

	/**
	 * Labels a macro by the text before its first '|'. An empty or missing macro becomes （空）, or
	 * [M]宏命令N （空） when index is positive. Otherwise text macros get " (text)", and a positive
	 * index adds the "[M] " prefix. refreshSummaries passes -1 for the macro's own summary;
	 * fillMacroEntries passes 1 to 10 for key list labels. Example: "Jump|..." with index 3 gives
	 * "[M] Jump", while "|abc" splits to an empty first part and counts as empty.
	 */
	private static String describeMacro(String macroValue, int index) {
		String macroLabel = "";
		if (macroValue != null && macroValue.length() != 0) {
			String[] split = macroValue.split("\\|");
			macroLabel = split[0];
		}
		if (macroLabel == null || macroLabel.length() == 0) {
			macroLabel = "（空）";
			if (index > 0) {
				macroLabel = "[M]宏命令" + index + " （空）";
			}
		} else {
			if (ButtonMapping.isTextMacro(macroValue)) {
				macroLabel += " (text)";
			}
			if (index > 0) {
				macroLabel = "[M] " + macroLabel;
			}
		}
		return macroLabel;
	}

	/**
	 * Titles the thirty hard-key slots with the mapping title plus the slot number. Each slot gets
	 * its own HardKeyMapper click listener bound to the slot's key.
	 */
	private void setHardkeyClicks(PreferenceScreen preferenceScreen) {
		String titlePrefix = this.getString(R.string.pref_hardkey_mapping) + " ";
		for (int i = 1; i <= 30; i++) {
			String key = "pref_key_hardkey_" + i;
			Preference hardKey = preferenceScreen.findPreference(key);
			if (hardKey != null) {
				hardKey.setTitle(titlePrefix + i);
				hardKey.setOnPreferenceClickListener(new HardKeyMapper(this,
						key));
			}
		}
	}
	
	/**
	 * Enables or disables a button's mapping preference together with its _x and _y coordinate
	 * preferences.
	 */
	private static void setButtonEnabled(PreferenceScreen preferenceScreen,
			String basePrefKey, boolean enabled) {
		setPrefEnabled(preferenceScreen, basePrefKey, enabled);
		setPrefEnabled(preferenceScreen, basePrefKey + "_x", enabled);
		setPrefEnabled(preferenceScreen, basePrefKey + "_y", enabled);
	}

	/**
	 * Rebuilds the load and delete profile lists from the files now in the data directory.
	 */
	static void refreshProfileLists(SoftKeyboardSettings settings, PreferenceScreen preferenceScreen) {
		settings.populateProfileLists(preferenceScreen);
	}

	/**
	 * Titles the ten macro preferences and gives each a MacroPreference click listener that holds
	 * its key and number.
	 */
	private void setMacroClicks(PreferenceScreen preferenceScreen) {
		String macroName = this.getString(R.string.pref_macro_name) + ' ';
		for (int i = 1; i <= 10; ++i) {
			String key = "pref_key_macro_" + i;
			Preference p = preferenceScreen.findPreference(key);
			if (p != null) {
				p.setTitle(macroName + i);
				MacroPreference mp = new MacroPreference(this, key, i);
				p.setOnPreferenceClickListener(mp);
			}
		}
	}

	/**
	 * Brings the whole screen in line with the stored values. It sets which button and coordinate
	 * preferences are enabled, then refreshes list entries, mapping summaries, coordinate
	 * summaries, macro summaries and hard-key summaries. It passes writeRaw false to
	 * updateLayoutPrefs, so coordinate preferences get summaries but no new values. Without a
	 * layout list on screen, 10Buttons is assumed.
	 */
	final void refreshSummaries(PreferenceScreen preferenceScreen) {
		Preference p;
		String summary;
		String layoutName = "10Buttons";
		ListPreference listPreference = (ListPreference) preferenceScreen
				.findPreference("pref_key_keyboard_layout");
		if (listPreference != null) {
			layoutName = listPreference.getValue().toString();
		}
		// All eight optional buttons start disabled, and the chain below enables the ones the
		// layout has. 4Buttons enables x and y; 6Buttons and 6ButtonsPanel enable x, y, c and z;
		// 8Buttons adds lb and rb; 10Buttons adds l2 and r2. An unknown layout name leaves all
		// eight off, and A and B are not touched here.
		setButtonEnabled(preferenceScreen, "pref_key_button_x", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_y", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_c", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_z", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_lb", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_rb", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_l2", false);
		setButtonEnabled(preferenceScreen, "pref_key_button_r2", false);
		if (layoutName.contentEquals("4Buttons")) {
			setButtonEnabled(preferenceScreen, "pref_key_button_x", true);
			setButtonEnabled(preferenceScreen, "pref_key_button_y", true);
		} else {
			if (layoutName.contentEquals("6Buttons")) {
				setButtonEnabled(preferenceScreen, "pref_key_button_x", true);
				setButtonEnabled(preferenceScreen, "pref_key_button_y", true);
				setButtonEnabled(preferenceScreen, "pref_key_button_c", true);
				setButtonEnabled(preferenceScreen, "pref_key_button_z", true);
			} else {
				if (layoutName.contentEquals("8Buttons")) {
					setButtonEnabled(preferenceScreen, "pref_key_button_x",
							true);
					setButtonEnabled(preferenceScreen, "pref_key_button_y",
							true);
					setButtonEnabled(preferenceScreen, "pref_key_button_c",
							true);
					setButtonEnabled(preferenceScreen, "pref_key_button_z",
							true);
					setButtonEnabled(preferenceScreen, "pref_key_button_lb",
							true);
					setButtonEnabled(preferenceScreen, "pref_key_button_rb",
							true);
				} else {
					if (layoutName.contentEquals("10Buttons")) {
						setButtonEnabled(preferenceScreen, "pref_key_button_x",
								true);
						setButtonEnabled(preferenceScreen, "pref_key_button_y",
								true);
						setButtonEnabled(preferenceScreen, "pref_key_button_c",
								true);
						setButtonEnabled(preferenceScreen, "pref_key_button_z",
								true);
						setButtonEnabled(preferenceScreen,
								"pref_key_button_lb", true);
						setButtonEnabled(preferenceScreen,
								"pref_key_button_rb", true);
						setButtonEnabled(preferenceScreen,
								"pref_key_button_l2", true);
						setButtonEnabled(preferenceScreen,
								"pref_key_button_r2", true);
					} else {
						if (layoutName.contentEquals("6ButtonsPanel")) {
							setButtonEnabled(preferenceScreen,
									"pref_key_button_x", true);
							setButtonEnabled(preferenceScreen,
									"pref_key_button_y", true);
							setButtonEnabled(preferenceScreen,
									"pref_key_button_c", true);
							setButtonEnabled(preferenceScreen,
									"pref_key_button_z", true);
						}
					}
				}
			}
		}
		// Start/select coordinates follow the start checkbox, except under 6ButtonsPanel, which
		// turns them off along with the dpad coordinates. This block, dpad handling included, runs
		// only when the start checkbox is on the screen.
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preferenceScreen
				.findPreference("pref_key_start_on");
		if (checkBoxPreference != null) {
			boolean isStartEnable = checkBoxPreference.isChecked();
			if (layoutName.contentEquals("6ButtonsPanel")) {
				setPrefEnabled(preferenceScreen, "pref_key_button_dpad_x",
						false);
				setPrefEnabled(preferenceScreen, "pref_key_button_dpad_y",
						false);
				isStartEnable = false;
			} else {
				setPrefEnabled(preferenceScreen, "pref_key_button_dpad_x",
						true);
				setPrefEnabled(preferenceScreen, "pref_key_button_dpad_y",
						true);
			}
			setPrefEnabled(preferenceScreen, "pref_key_button_start_x",
					isStartEnable);
			setPrefEnabled(preferenceScreen, "pref_key_button_start_y",
					isStartEnable);
			setPrefEnabled(preferenceScreen, "pref_key_button_select_x",
					isStartEnable);
			setPrefEnabled(preferenceScreen, "pref_key_button_select_y",
					isStartEnable);
		}
		checkBoxPreference = (CheckBoxPreference) preferenceScreen
				.findPreference("pref_key_stick_on");
		// Without the stick checkbox, isStickEnable stays false and the stick preferences keep
		// their current enabled state.
		boolean isStickEnable = false;
		if (checkBoxPreference != null) {
			isStickEnable = checkBoxPreference.isChecked();
			if (layoutName.contentEquals("6ButtonsPanel")) {
				isStickEnable = false;
			}
			setPrefEnabled(preferenceScreen, "pref_key_button_left_stick_x",
					isStickEnable);
			setPrefEnabled(preferenceScreen, "pref_key_button_left_stick_y",
					isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_x", isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_y", isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_up", isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_down", isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_left", isStickEnable);
			setPrefEnabled(preferenceScreen,
					"pref_key_button_right_stick_right", isStickEnable);
		}
		checkBoxPreference = (CheckBoxPreference) preferenceScreen
				.findPreference("pref_key_sensor_on");
		boolean isTiltEnable = false;
		if (checkBoxPreference != null) {
			isTiltEnable = checkBoxPreference.isChecked();
		}
		// Tilt mappings are enabled when either the sensor or the stick is on, so with the stick
		// on they stay usable even with the sensor off.
		if (isTiltEnable || isStickEnable) {
			isTiltEnable = true;
		}
		setPrefEnabled(preferenceScreen, "pref_key_button_tilt_up",
				isTiltEnable);
		setPrefEnabled(preferenceScreen, "pref_key_button_tilt_down",
				isTiltEnable);
		setPrefEnabled(preferenceScreen, "pref_key_button_tilt_left",
				isTiltEnable);
		setPrefEnabled(preferenceScreen, "pref_key_button_tilt_right",
				isTiltEnable);
		// The default lists must exist before setListEntries installs them on each mapping
		// preference.
		loadKeyLists(false);
		setListEntries(preferenceScreen, "pref_key_button_a");
		setListEntries(preferenceScreen, "pref_key_button_b");
		setListEntries(preferenceScreen, "pref_key_button_c");
		setListEntries(preferenceScreen, "pref_key_button_x");
		setListEntries(preferenceScreen, "pref_key_button_y");
		setListEntries(preferenceScreen, "pref_key_button_z");
		setListEntries(preferenceScreen, "pref_key_button_lb");
		setListEntries(preferenceScreen, "pref_key_button_rb");
		setListEntries(preferenceScreen, "pref_key_button_up");
		setListEntries(preferenceScreen, "pref_key_button_down");
		setListEntries(preferenceScreen, "pref_key_button_left");
		setListEntries(preferenceScreen, "pref_key_button_right");
		setListEntries(preferenceScreen, "pref_key_button_up_left");
		setListEntries(preferenceScreen, "pref_key_button_up_right");
		setListEntries(preferenceScreen, "pref_key_button_down_left");
		setListEntries(preferenceScreen, "pref_key_button_down_right");
		setListEntries(preferenceScreen, "pref_key_button_l2");
		setListEntries(preferenceScreen, "pref_key_button_r2");
		setListEntries(preferenceScreen, "pref_key_button_start");
		setListEntries(preferenceScreen, "pref_key_button_select");
		setListEntries(preferenceScreen, "pref_key_button_tilt_up");
		setListEntries(preferenceScreen, "pref_key_button_tilt_down");
		setListEntries(preferenceScreen, "pref_key_button_tilt_left");
		setListEntries(preferenceScreen, "pref_key_button_tilt_right");
		setListEntries(preferenceScreen, "pref_key_button_right_stick_up");
		setListEntries(preferenceScreen, "pref_key_button_right_stick_down");
		setListEntries(preferenceScreen, "pref_key_button_right_stick_left");
		setListEntries(preferenceScreen, "pref_key_button_right_stick_right");
		Context ctx = preferenceScreen.getContext();
		updateLayoutPrefs(ctx, preferenceScreen, false, false);
		// The full lists must be built before the hard-key loop below, which describes each target
		// key through keyEntries and keyValues.
		loadKeyLists(true);
		for (int i = 1; i <= 10; ++i) {
			String macroKey = "pref_key_macro_" + i;
			Preference macroPref = preferenceScreen.findPreference(macroKey);
			if (macroPref != null) {
				String macroValue = MacroPreference.loadMacro(this, macroKey);
				// Index -1 omits the [M] prefix used in key lists.
				macroPref.setSummary(describeMacro(macroValue, -1));
			}
		}
		for (int i = 1; i <= 30; ++i) {
			String slotKey = "pref_key_hardkey_" + i;
			p = preferenceScreen.findPreference(slotKey);
			if (p != null) {
				// A stored mapping holds a hard key code, a scan code and a target key. Each is
				// parsed separately, then turned into a summary with the full key lists.
				String hardkeyValue = HardKeyMapper.getMapping(this, slotKey);
				int keyCode = HardKeyMapper.parseHardKey(hardkeyValue);
				int scanCode = HardKeyMapper.parseScanCode(hardkeyValue);
				int targetKey = HardKeyMapper.parseTargetKey(hardkeyValue);
				summary = HardKeyMapper.describeHardkey(keyCode, scanCode,
						targetKey, this.keyEntries, this.keyValues);
				p.setSummary(summary);
			}
		}
	}

	/**
	 * Handles the file picker result (request 1) by importing the chosen file as a profile with
	 * the version check on. On success, the file name minus its last four characters becomes the
	 * save name, so race.fun gives race. The activity then restarts as in loadProfile, which also
	 * happens after a failed load. Canceled results, other request codes and nonexistent files
	 * change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case (1): {
				String selectedFilePath = data.getStringExtra("selectedFile");
				File selectedFile = new File(selectedFilePath);
				try {
					if (selectedFile.exists()) {
						// The listener is detached for the bulk write, as in loadProfile, and the
						// restarted activity registers it again.
						if (!batchMode) {
							PreferenceManager
									.getDefaultSharedPreferences(this)
									.unregisterOnSharedPreferenceChangeListener(
											this);
						}
						String dir = selectedFile.getParent();
						String profileName = selectedFile.getName();
						if (loadOrSaveProfile(dir, profileName, false, true)) {
							SharedPreferences sharedPrefs = PreferenceManager
									.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.putString(
									"pref_key_save_profile",
									profileName
											.substring(
													0,
													profileName.length()
															- ".fun".length()));
							editor.commit();
							Toast.makeText(this, "配置文件已导入，来自" + selectedFile.getPath(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									this,
									"Problem loading profile from "
											+ selectedFile.getPath(),
									Toast.LENGTH_LONG).show();
						}
						if (!batchMode) {
							startActivity(getIntent().setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NO_ANIMATION));
						}
					}
				} catch (SecurityException e2) {
				}
				break;
			}
			}
		}
	}

	/**
	 * Setup order: inflate the preferences, copy the five bundled builtin profiles, adjust the
	 * version entries, attach listeners, compute summaries and profile lists, and register the
	 * change listener last, after refreshHandler exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The system sets this flag when the activity is reopened from the recent-apps list. In
		// that case the package's launcher entry is started without animation, and this instance
		// finishes without building the screen or registering the listener.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(this.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
		} else {
			this.addPreferencesFromResource(R.layout.prefs);
			AssetCopier.copyAsset(this, "dualshock_builtin.json",
					"dualshock_builtin.json", false, false);
			AssetCopier.copyAsset(this, "xperiaplay_builtin.json",
					"xperiaplay_builtin.json", false, false);
			AssetCopier.copyAsset(this, "xperiaplay_in_builtin.json",
					"xperiaplay_in_builtin.json", false, false);
			AssetCopier.copyAsset(this, "gamepad_builtin.json",
					"gamepad_builtin.json", false, false);
			AssetCopier.copyAsset(this, "dualshock_in_builtin.json",
					"dualshock_in_builtin.json", false, false);
			PreferenceScreen preferenceScreen = this.getPreferenceScreen();
			if (preferenceScreen != null) {
				// The version code entry is removed from the screen. The name entry shows the
				// package versionName, or （未知） when the package lookup fails.
				Preference p = preferenceScreen
						.findPreference("pref_key_version_code");
				if (p != null) {
					preferenceScreen.removePreference(p);
				}
				p = preferenceScreen.findPreference("pref_key_version_name");
				if (p != null) {
					String version;
					try {
						PackageInfo info = this.getPackageManager()
								.getPackageInfo(this.getPackageName(), 0);
						version = info.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						version = "（未知）";
					}
					p.setSummary(version);
				}
				p = preferenceScreen
						.findPreference("pref_key_transparency");
				if (p != null) {
					TransparencyPreference tp = new TransparencyPreference(
							this, "pref_key_transparency");
					p.setOnPreferenceClickListener(tp);
				}
				// Summaries and enabled states are computed once here; after that,
				// onSharedPreferenceChanged keeps them current.
				refreshSummaries(preferenceScreen);
				p = preferenceScreen.findPreference("pref_key_save_profile");
				if (p != null) {
					p.setOnPreferenceChangeListener(new SaveProfileListener(
							this, preferenceScreen));
				}
				// Filled from the data directory. Both the load and delete list preferences must
				// be on the screen at this point.
				populateProfileLists(preferenceScreen);
				p = preferenceScreen.findPreference("pref_key_load_profile");
				if (p != null) {
					p.setOnPreferenceChangeListener(new LoadProfileListener(
							this, this));
				}
				p = preferenceScreen
						.findPreference("pref_key_delete_profile");
				if (p != null) {
					p.setOnPreferenceChangeListener(new DeleteProfileListener(
							this, preferenceScreen));
				}
				setHardkeyClicks(preferenceScreen);
				setMacroClicks(preferenceScreen);
				p = preferenceScreen.findPreference("pref_key_scale");
				if (p != null) {
					ScalePreference np = new ScalePreference(this,
							"pref_key_scale");
					p.setOnPreferenceClickListener(np);
				}
				p = preferenceScreen
						.findPreference("pref_key_import_profile");
				if (p != null) {
					ImportProfileListener ip = new ImportProfileListener(this,
							this);
					p.setOnPreferenceClickListener(ip);
				}
				p = preferenceScreen
						.findPreference("pref_key_export_profile");
				if (p != null) {
					SaveProfileClickListener ep = new SaveProfileClickListener(
							this, this);
					p.setOnPreferenceClickListener(ep);
				}
				// Axis titles cover the fifteen tracked button ids, matching the list in
				// updateLayoutPrefs.
				setAxisTitles(preferenceScreen, 0,
						this.getString(R.string.pref_button_dpad));
				setAxisTitles(preferenceScreen, 9,
						this.getString(R.string.pref_button_a));
				setAxisTitles(preferenceScreen, 10,
						this.getString(R.string.pref_button_b));
				setAxisTitles(preferenceScreen, 11,
						this.getString(R.string.pref_button_c));
				setAxisTitles(preferenceScreen, 12,
						this.getString(R.string.pref_button_x));
				setAxisTitles(preferenceScreen, 13,
						this.getString(R.string.pref_button_y));
				setAxisTitles(preferenceScreen, 14,
						this.getString(R.string.pref_button_z));
				setAxisTitles(preferenceScreen, 15,
						this.getString(R.string.pref_button_lb));
				setAxisTitles(preferenceScreen, 16,
						this.getString(R.string.pref_button_rb));
				setAxisTitles(preferenceScreen, 19,
						this.getString(R.string.pref_button_l2));
				setAxisTitles(preferenceScreen, 20,
						this.getString(R.string.pref_button_r2));
				setAxisTitles(preferenceScreen, 17,
						this.getString(R.string.pref_button_start));
				setAxisTitles(preferenceScreen, 18,
						this.getString(R.string.pref_button_select));
				setAxisTitles(preferenceScreen, 25,
						this.getString(R.string.pref_button_left_stick));
				setAxisTitles(preferenceScreen, 26,
						this.getString(R.string.pref_button_right_stick));
				p = preferenceScreen
						.findPreference("pref_key_layout_custom_on");
				if (p != null) {
					p.setOnPreferenceChangeListener(new LayoutCustomListener(
							this, preferenceScreen));
				}
				p = preferenceScreen
						.findPreference("pref_key_layout_set_default");
				if (p != null) {
					p.setOnPreferenceClickListener(new ResetCustomLayoutListener(
							this, preferenceScreen, this));
				}
				p = preferenceScreen.findPreference("pref_key_joystick_on");
				if (p != null) {
					// Without uinput support, the joystick switch is disabled with an explanatory
					// summary. Presets 1 and 2 below, which turn that switch on, are disabled too.
					if (!KeyClassifier.isUinputAvailable()) {
						p.setEnabled(false);
						p.setSummary("This feature only work on device with uinput support");
					}
				}
				// Preset entries are wired only when the joystick switch exists on the screen.
				p = preferenceScreen.findPreference("pref_key_joystick_on");
				if (p != null) {
					setPresetClick("pref_key_preset_1", 1,
							KeyClassifier.isUinputAvailable());
					setPresetClick("pref_key_preset_2", 2,
							KeyClassifier.isUinputAvailable());
					setPresetClick("pref_key_preset_3", 3, true);
					setPresetClick("pref_key_preset_4", 4, true);
					setPresetClick("pref_key_preset_5", 5, true);
					setPresetClick("pref_key_preset_6", 6, true);
					setPresetClick("pref_key_preset_7", 7, true);
					setPresetClick("pref_key_preset_8", 8, true);
				}
			}
			// The handler exists before registration, so a batch-mode change callback can always
			// post to it.
			refreshHandler = new SettingsRefreshHandler(this);
			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Detaches the listener registered at the end of onCreate.
	 */
	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Routes preference changes. A captured hard key goes to the active HardKeyMapper, and
	 * bookkeeping keys are ignored. Any other key refreshes the screen, either at once or, in
	 * batch mode, one second after the last change.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("pref_key_hardkey_mapping_temp".equals(key)) {
			if (hardKeyMapper != null) {
				// The capture key holds an int key code. A zero code is ignored; a non-zero code
				// is sent as the message what to the mapper's handler 100 ms later.
				int keyCode = sharedPreferences.getInt(key, 0);
				if (keyCode != 0) {
					hardKeyMapper.handler.sendEmptyMessageDelayed(keyCode, 100);
				}
			}
		} else if (isProfileSettingKey(key)) {
			if (batchMode) {
				// Removing the pending message before posting a new one means a burst of changes
				// yields a single refresh, one second after the last change.
				refreshHandler.removeMessages(1);
				refreshHandler.sendEmptyMessageDelayed(1, 1000);
			} else {
				PreferenceScreen preferenceScreen = this.getPreferenceScreen();
				if (preferenceScreen != null) {
					// A new layout always drops the custom layout flag. Checking the box off
					// raises its own change event only when it was on, so the screen is
					// refreshed here in every case.
					if ("pref_key_keyboard_layout".equals(key)) {
						CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preferenceScreen
								.findPreference("pref_key_layout_custom_on");
						if (checkBoxPreference != null) {
							checkBoxPreference.setChecked(false);
						} else {
							KeyClassifier.putBooleanPreference(this,
									"pref_key_layout_custom_on", false);
						}
					}
					refreshSummaries(preferenceScreen);
				}
			}
		}
	}
}
