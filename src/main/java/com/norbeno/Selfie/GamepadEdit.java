package com.norbeno.Selfie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputConnection;

/**
 * The input test screen: InputTestView shows the keys and touches it receives, and the keyboard
 * is asked for once its surface is ready.
 */
public class GamepadEdit extends Activity {
	InputConnection inputConnection = null;
	boolean showOnStart = false;
	View testView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputTestView view = new InputTestView(this, this);
		testView = view;
		// Set before the view is attached, so it is already true when the view's surface becomes
		// ready.
		showOnStart = true;
		setContentView(view);
	}
}
