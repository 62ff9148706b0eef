package com.norbeno.Selfie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public final class MyEditText extends EditText {
	MacroPreference macroPreference;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
