package com.norbeno.Selfie;

import android.content.Context;
import android.os.IBinder;

public class SliderDialog {
	int minValue;

	public SliderDialog(Context context, IBinder token, String key, String title, String message,
			int max, int min, int defaultValue) {
		minValue = min;
	}

	public final void show() {
	}
}
