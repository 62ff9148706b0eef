package com.norbeno.Selfie;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

final class OverlayView extends ImageView {
	private PadButton layout;
	private GamepadKeyboard activity;

	public OverlayView(PadButton button, GamepadKeyboard keyboard) {
		super(keyboard.getContext());
		layout = button;
		activity = keyboard;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (layout.isStick()) {
			int x = layout.scaledX(layout.axisX) - layout.bounds.left;
			int y = layout.scaledY(layout.axisY) - layout.bounds.top;
			PadButton.drawCenterDotOf(layout, canvas, x, y);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		LatinKeyboardView.handleTouch(activity, event, layout.bounds.left, layout.bounds.top);
		return true;
	}
}
