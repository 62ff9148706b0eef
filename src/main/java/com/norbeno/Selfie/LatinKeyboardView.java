package com.norbeno.Selfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LatinKeyboardView extends KeyboardView {
	Bitmap bufferBitmap = null;
	Canvas bufferCanvas = null;
	int pendingKeyCode = 0;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	final void setController(GamepadKeyboard controller) {
	}

	static void handleTouch(GamepadKeyboard controller, MotionEvent event, int offsetX, int offsetY) {
	}
}
