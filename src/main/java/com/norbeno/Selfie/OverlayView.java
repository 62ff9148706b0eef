/*
 * Image view laid over one pad button. For stick buttons it draws the center dot at the stick's
 * current axis position. It sends every touch to the keyboard's shared touch handler together with
 * the button's top-left offset, and consumes the touch.
 */
package com.norbeno.Selfie;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

final class OverlayView extends ImageView {
	private PadButton button;
	private GamepadKeyboard keyboard;

	public OverlayView(PadButton button, GamepadKeyboard keyboard) {
		super(keyboard.getContext());
		this.button = button;
		this.keyboard = keyboard;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (button.isStick()) {
			// Subtracting the bounds origin places the dot relative to this view rather than the
			// whole keyboard.
			int x = button.scaledX(button.axisX) - button.bounds.left;
			int y = button.scaledY(button.axisY) - button.bounds.top;
			PadButton.drawCenterDotOf(button, canvas, x, y);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		LatinKeyboardView.handleTouch(keyboard, event, button.bounds.left, button.bounds.top);
		return true;
	}
}
