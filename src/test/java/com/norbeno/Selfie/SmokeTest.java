package com.norbeno.Selfie;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void serviceStarts() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(host);
		host.setContentView(field);
		SoftKeyboard ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		EditorInfo info = new EditorInfo();
		info.packageName = "host";
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		assertNotNull(ime.getCurrentInputConnection());
	}
}
