package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

/**
 * The capture dialog of one hard-key slot. A slot is stored as "hardKey,scanCode,targetKey": the
 * physical key, its raw scan code (0 when unknown) and the gamepad key it presses. "" is an empty
 * slot.
 */
final class HardKeyMapper implements Preference.OnPreferenceClickListener {
	// A key that the input method captured for the settings screen arrives as the message's what.
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			setCapturedKeyCode(HardKeyMapper.this, message.what);
		}
	};
	CharSequence[] keyLabels;
	CharSequence[] keyValues;
	private final SoftKeyboardSettings settings;
	private final String key;
	private AlertDialog dialog = null;
	private int capturedKeyCode = 0;

	HardKeyMapper(SoftKeyboardSettings settings, String key) {
		this.settings = settings;
		this.key = key;
	}

	/**
	 * Opens the dialog with the current key of the slot already captured, so picking a target
	 * alone changes only the target. The list is the full key list, whose entry 0 clears the slot.
	 */
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		keyLabels = SoftKeyboardSettings.buildKeyOptions(settings, true, true);
		// Labels and values come from the same options, so one index names the same key in both
		// lists.
		keyValues = SoftKeyboardSettings.buildKeyOptions(settings, true, false);
		capturedKeyCode = parseHardKey(getMapping(settings, key));
		AlertDialog.Builder builder = new AlertDialog.Builder(settings);
		builder.setTitle(captureTitle());
		builder.setCancelable(true);
		builder.setItems(keyLabels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// The picked value is a key code in text form; entry 0 is "0".
				saveTarget(Integer.parseInt(keyValues[which].toString()));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogDismissListener(this));
		builder.setOnKeyListener(new UnsupportedKeyListener(this, settings));
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The mapper is cleared only while it is still this one, so dismissing an older
				// dialog does not cut off a newer one.
				if (settings.hardKeyMapper == HardKeyMapper.this)
					settings.hardKeyMapper = null;
			}
		});
		// Made the active mapper before showing; the dismiss listener above undoes this.
		settings.hardKeyMapper = this;
		dialog.show();
		return true;
	}

	private String captureTitle() {
		// 0 means no key has been captured yet.
		if (capturedKeyCode == 0)
			return "请按下要映射的按键";
		return "[" + labelFor(capturedKeyCode, keyLabels, keyValues, false) + "] 映射为：";
	}

	/**
	 * Target 0 clears the slot. A changed physical key drops the old scan code, which belonged to
	 * the old key.
	 */
	private void saveTarget(int targetKey) {
		String mapping = "";
		if (targetKey != 0) {
			// A target needs a captured key; without one the slot stays as it was.
			if (capturedKeyCode == 0) {
				Toast.makeText(settings, "请先按下要映射的按键", Toast.LENGTH_SHORT).show();
				return;
			}
			String old = getMapping(settings, key);
			// With old "24,115,96", a captured 24 keeps scan code 115, while a captured 25 writes
			// "25,0,96".
			int scanCode = parseHardKey(old) == capturedKeyCode ? parseScanCode(old) : 0;
			mapping = capturedKeyCode + "," + scanCode + "," + targetKey;
		}
		KeyClassifier.putStringPreference(settings, key, mapping);
	}

	static void setCapturedKeyCode(HardKeyMapper mapper, int keyCode) {
		mapper.capturedKeyCode = keyCode;
		if (mapper.dialog != null)
			mapper.dialog.setTitle(mapper.captureTitle());
	}

	/**
	 * Names a key code by its entry in the label/value lists. Entry 0 is the "0" placeholder
	 * ("清除映射" or "默认") and names code 0 only when all is set. A code that is not listed gets
	 * its plain key name.
	 */
	static String labelFor(int keyCode, CharSequence[] labels, CharSequence[] values, boolean all) {
		if (labels != null && values != null) {
			String code = String.valueOf(keyCode);
			for (int i = all ? 0 : 1; i < labels.length && i < values.length; i++) {
				if (code.contentEquals(values[i]))
					return labels[i].toString();
			}
		}
		return KeyClassifier.keyCodeToName(keyCode);
	}

	static String getMapping(Context context, String key) {
		String mapping = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Without preferences the mapping reads as "", an empty slot.
		if (prefs != null)
			mapping = prefs.getString(key, context.getString(R.string.pref_default_hardkey));
		return mapping;
	}

	// field index of a slot, or 0 when the slot has no such number
	private static int parseField(String mapping, int index) {
		if (mapping != null) {
			// split drops trailing empty fields, so "24,," has one field and reads 0 past it; a
			// non-number reads 0 too.
			String[] fields = mapping.split(",");
			if (index < fields.length) {
				try {
					return Integer.parseInt(fields[index].trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	static int parseHardKey(String mapping) {
		return parseField(mapping, 0);
	}

	static int parseScanCode(String mapping) {
		return parseField(mapping, 1);
	}

	static int parseTargetKey(String mapping) {
		return parseField(mapping, 2);
	}

	static String describeHardkey(int hardKey, int scanCode, int targetKey, CharSequence[] labels,
			CharSequence[] values) {
		// A slot missing its physical key or its target counts as unset.
		if (hardKey == 0 || targetKey == 0)
			return "未设置";
		String name = labelFor(hardKey, labels, values, false);
		if (scanCode != 0)
			name += " (扫描码 " + scanCode + ")";
		return name + " → " + labelFor(targetKey, labels, values, false);
	}

	/**
	 * Learning from the gamepad: keyCode becomes the input of button buttonIndex. It goes into
	 * the slot that already holds this key, else the slot of the button's current input, else the
	 * first empty slot. Fails for a button without a gamepad key code and when all slots are used.
	 */
	static boolean saveMapping(Context context, int keyCode, int scanCode, int buttonIndex) {
		int targetKey = PadButton.toKeyCode(buttonIndex);
		if (keyCode == 0 || targetKey == 0)
			return false;
		int keySlot = 0;
		int buttonSlot = 0;
		int freeSlot = 0;
		// Slots 1 to 30; the scan ends at the first slot holding this key, which wins over any
		// button or free slot found before it.
		for (int i = 1; i <= 30 && keySlot == 0; i++) {
			String mapping = getMapping(context, "pref_key_hardkey_" + i);
			int hardKey = parseHardKey(mapping);
			int target = parseTargetKey(mapping);
			if (hardKey == keyCode)
				keySlot = i;
			else if (hardKey == 0 || target == 0) {
				if (freeSlot == 0)
					freeSlot = i;
			} else if (target == targetKey && buttonSlot == 0)
				buttonSlot = i;
		}
		int slot = keySlot != 0 ? keySlot : buttonSlot != 0 ? buttonSlot : freeSlot;
		if (slot == 0)
			return false;
		KeyClassifier.putStringPreference(context, "pref_key_hardkey_" + slot,
				keyCode + "," + scanCode + "," + targetKey);
		return true;
	}
}
