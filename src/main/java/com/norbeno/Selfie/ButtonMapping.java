package com.norbeno.Selfie;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.norbeno.utility.KeyClassifier;

/**
 * A macro as text: "label|codes,duration,repeat|...". parts[0] is the label and every later part a
 * step: its key codes separated by spaces, how long they stay down in ms, and 1 when the step
 * repeats while the button is held. "A|29 59,100,0" holds keys 29 and 59 for 100 ms.
 */
final class ButtonMapping {
	String[] parts = null;

	// Empty or null text leaves no parts. Trailing empty parts are kept, so toText gives the text
	// back unchanged.
	final void parse(String text) {
		parts = (text == null || text.length() == 0) ? null : text.split("\\|", -1);
	}

	final String toText() {
		return parts == null ? "" : TextUtils.join("|", parts);
	}

	// The label counts as a part, so steps are 1..size()-1.
	final int size() {
		return parts == null ? 0 : parts.length;
	}

	/**
	 * The three fields of a step; missing ones read as the template's ",100,0". Null for the
	 * label or a step that does not exist.
	 */
	private String[] fields(int step) {
		if (parts == null || step < 1 || step >= parts.length)
			return null;
		String[] fields = { "", "100", "0" };
		String[] given = parts[step].split(",", -1);
		// Fields past the third are dropped and missing ones keep the defaults, so "29" reads as
		// "29,100,0".
		System.arraycopy(given, 0, fields, 0, Math.min(given.length, fields.length));
		return fields;
	}

	private void setField(int step, int index, String value) {
		String[] fields = fields(step);
		if (fields != null) {
			fields[index] = value;
			// The whole step is written back with all three fields, so setting a field of "29"
			// gives e.g. "29,100,1".
			parts[step] = TextUtils.join(",", fields);
		}
	}

	final int[] getCodes(int step) {
		String[] fields = fields(step);
		if (fields == null || fields[0].trim().length() == 0)
			return new int[0];
		// Trimmed first, since a leading space would otherwise split off an empty first name.
		String[] names = fields[0].trim().split(" +");
		int[] codes = new int[names.length];
		for (int i = 0; i < names.length; i++)
			codes[i] = SoftKeyboardSettings.parseIntOr(names[i], 0);
		return codes;
	}

	final void addCode(int step, String code) {
		String[] fields = fields(step);
		if (fields != null)
			setField(step, 0, fields[0].length() == 0 ? code : fields[0] + " " + code);
	}

	final void removeLastCode(int step) {
		String[] fields = fields(step);
		if (fields != null)
			setField(step, 0, fields[0].substring(0, Math.max(fields[0].lastIndexOf(' '), 0)));
	}

	final int getDuration(int step) {
		String[] fields = fields(step);
		return fields == null ? 0 : SoftKeyboardSettings.parseIntOr(fields[1], 0);
	}

	final void setDuration(int step, int duration) {
		setField(step, 1, String.valueOf(duration));
	}

	final boolean isRepeating(int step) {
		String[] fields = fields(step);
		return fields != null && SoftKeyboardSettings.parseIntOr(fields[2], 0) != 0;
	}

	final void setRepeating(int step, boolean repeating) {
		setField(step, 2, repeating ? "1" : "0");
	}

	/**
	 * True for a macro in text form: a label, then text with no ',' (so no steps), such as
	 * "Hi|hello". It is played as the keys that type the text.
	 */
	static boolean isTextMacro(String text) {
		int start = text == null ? -1 : text.indexOf('|');
		// Text without '|' or ending in it, such as "Hi|", is no text macro.
		return start >= 0 && start < text.length() - 1 && text.indexOf(',', start) < 0;
	}

	/**
	 * Turns the text after the label into one 100 ms step per character, with Alt and Shift held
	 * for the characters that need them, as SoftKeyboard types injected characters.
	 */
	final void buildFromText() {
		String text = toText();
		// All text after the first '|' is typed, further '|' characters included.
		text = text.substring(text.indexOf('|') + 1);
		// One step per character plus the label part: "Hi|ab" gives three parts.
		String[] steps = new String[text.length() + 1];
		steps[0] = parts[0];
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			String codes = String.valueOf(KeyClassifier.keyCodeForChar(ch));
			if (KeyClassifier.isShiftedChar(ch))
				codes = KeyEvent.KEYCODE_SHIFT_LEFT + " " + codes;
			// Alt is put in front last, so with both it goes down first and up last, around Shift
			// and the key.
			if (KeyClassifier.isAngleBracket(ch))
				codes = KeyEvent.KEYCODE_ALT_LEFT + " " + codes;
			steps[i + 1] = codes + ",100,0";
		}
		parts = steps;
	}
}
