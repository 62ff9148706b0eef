package com.norbeno.Selfie;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;

final class HardKeyMapper implements Preference.OnPreferenceClickListener {
	final Handler handler = new Handler();
	CharSequence[] primaryLabels;
	CharSequence[] secondaryLabels;

	HardKeyMapper(SoftKeyboardSettings settings, String key) {
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		return true;
	}

	static void setCapturedKeyCode(HardKeyMapper mapper, int keyCode) {
	}

	static String keyName(int keyCode, CharSequence[] labels, CharSequence[] values, boolean all) {
		return "";
	}

	static String labelFor(int keyCode, CharSequence[] labels, CharSequence[] values, boolean all) {
		return "";
	}

	static String getMapping(Context context, String key) {
		return "";
	}

	static String loadHardkey(Context context, String key) {
		return "";
	}

	static int parseHardKey(String mapping) {
		return 0;
	}

	static int parseKeyCode(String mapping) {
		return 0;
	}

	static int parseScanCode(String mapping) {
		return 0;
	}

	static int parseModifier(String mapping) {
		return 0;
	}

	static int parseTargetKey(String mapping) {
		return 0;
	}

	static int parseExtra(String mapping) {
		return 0;
	}

	static String describeHardkey(int keyCode, int modifier, int extra, CharSequence[] labels,
			CharSequence[] values) {
		return "";
	}

	static boolean saveMapping(Context context, int keyCode, int scanCode, int buttonIndex) {
		return false;
	}
}
