package com.norbeno.Selfie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The macro text of MacroPreference's dialog. Cursor moves select the step that the repeat box
 * and duration bar show.
 */
public final class MyEditText extends EditText {
	MacroPreference macroPreference;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// SoftKeyboard switches to its typing layout for this field.
		setPrivateImeOptions("gk_macro");
	}

	@Override
	protected final void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Unset until the dialog is built, so moves made while inflating report nothing.
		if (macroPreference != null) {
			macroPreference.updateStepFromCursor();
			macroPreference.refreshControls();
		}
	}
}
