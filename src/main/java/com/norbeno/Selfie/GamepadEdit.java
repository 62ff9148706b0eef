package com.norbeno.Selfie;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputConnection;

public class GamepadEdit extends Activity {
	InputConnection inputConnection = null;
	boolean showOnStart = false;
	View config = null;
}
