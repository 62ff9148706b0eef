package com.norbeno.Selfie;

import android.app.Activity;

public class SoftKeyboardLauncher extends Activity {
	int menuMode = 0;
}
