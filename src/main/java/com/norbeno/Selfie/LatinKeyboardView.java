package com.norbeno.Selfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The input view. On the gamepad layout the PadButtons are drawn over the keys and a touch on one
 * presses it; touches that hit no button go to the keys. In edit mode KeyEventSender gets them.
 */
public class LatinKeyboardView extends KeyboardView {
	// the D-pad's parts clockwise from up: 1 up, 7 up-right, 4 right, 8 down-right, 2 down,
	// 6 down-left, 3 left, 5 up-left
	private static final int[] dpadRing = {1, 7, 4, 8, 2, 6, 3, 5};

	Bitmap bufferBitmap = null;
	Canvas bufferCanvas = null;
	int pendingKeyCode = 0;
	private GamepadKeyboard controller = null;
	private KeyEventSender layoutEditor = null;
	private final Paint bufferPaint = new Paint();
	private final Paint hintPaint = new Paint();
	private final Paint textPaint = new Paint();
	// set when the first finger of a touch hit no pad button, so the keys get the touch
	private boolean keyTouch = true;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hintPaint.setColor(0xffffff00);
		hintPaint.setStyle(Paint.Style.STROKE);
		hintPaint.setStrokeWidth(3);
		textPaint.setColor(0xffffff00);
		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}

	final void setController(GamepadKeyboard controller) {
		this.controller = controller;
		// KeyEventSender turns a dragged position back into offsets with scale * controller.scale
		// / 10, the unit of layoutButtons, so its scale is the density layoutButtons is given.
		layoutEditor = new KeyEventSender(controller, this, controller.density);
	}

	private boolean onGamepad() {
		return controller != null && getKeyboard() == controller.gamepadLayout;
	}

	@Override
	public void setKeyboard(Keyboard keyboard) {
		super.setKeyboard(keyboard);
		// the gamepad's only key is the empty space between the pads: it shows no preview
		setPreviewEnabled(!onGamepad());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// in unblock mode the gamepad's view is a 1 px strip: its buttons float over the app as
		// popups, which the other layouts' keys must not have over them
		if (controller != null && controller.unblockOn) {
			if (onGamepad())
				GamepadKeyboard.scheduleDelayedButtons(controller);
			else
				controller.setButtonsVisible(false);
		}
	}

	@Override
	protected boolean onLongPress(Keyboard.Key key) {
		// The key still goes out on release; SoftKeyboard.handleKey then takes this code instead.
		if (key.popupCharacters != null && key.popupCharacters.length() > 0)
			pendingKeyCode = key.popupCharacters.charAt(0);
		else if (key.codes.length > 1)
			pendingKeyCode = key.codes[1];
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// the gamepad's key is only the space between the pads, so it is not drawn
		if (!onGamepad())
			super.onDraw(canvas);
		if (controller == null)
			return;
		int width = getWidth();
		int height = getHeight();
		if (onGamepad() && width > 0 && height > 0) {
			// The pads are drawn opaque into the buffer, which goes over the keys with the
			// transparency pref as its alpha.
			if (bufferBitmap == null || bufferBitmap.getWidth() != width || bufferBitmap.getHeight() != height) {
				// The buffer is recreated only when the view's size changes, and the old bitmap is
				// freed first.
				if (bufferBitmap != null)
					bufferBitmap.recycle();
				bufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bufferCanvas = new Canvas(bufferBitmap);
			}
			// The buffer is reused, so it is cleared every frame before the pads are drawn again.
			bufferBitmap.eraseColor(Color.TRANSPARENT);
			for (int i = 0; i < controller.buttons.length; i++)
				controller.buttons[i].draw(bufferCanvas, true, controller.buttons);
			bufferPaint.setAlpha(controller.transparency);
			canvas.drawBitmap(bufferBitmap, 0, 0, bufferPaint);
			// in edit mode the button whose input key is being learned, or whose axis is being
			// remapped, is framed
			int index = controller.hardKeyIndex >= 0 ? controller.hardKeyIndex : controller.pendingAxisButton;
			if (controller.layoutEditOn && index >= 0 && index < controller.buttons.length) {
				PadButton button = controller.buttons[index];
				canvas.drawRect(button.bounds, hintPaint);
				canvas.drawText(controller.hardKeyIndex >= 0 ? "请按下要绑定的按键" : "请移动摇杆",
						width / 2, 60, textPaint);
			}
		}
		if (controller.miniMapOn && width > 0) {
			// the whole gamepad shrunk into the 48x30 strip at the top centre, which
			// GamepadKeyboard.setButtonPressed redraws on each press
			canvas.save();
			// width / 2 - 24 centres the 48 px strip.
			canvas.translate(width / 2 - 24, 0);
			// Maps the full width to 48 px and the visible height to 30 px.
			canvas.scale(48f / width, 30f / controller.getVisibleHeight());
			for (int i = 0; i < controller.buttons.length; i++)
				controller.buttons[i].draw(canvas, true, controller.buttons);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onGamepad()) {
			if (controller.layoutEditOn) {
				layoutEditor.handleTouch(event);
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				keyTouch = buttonAt(controller, (int) event.getX(), (int) event.getY()) == null;
			handleTouch(controller, event, 0, 0);
			// handleTouch runs for key touches too, so a later finger on a button still presses it
			// while the keys keep the gesture.
			if (!keyTouch)
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Presses the pad buttons under the fingers. Each finger keeps the button or stick it went
	 * down on until it lifts; a finger on the D-pad presses the part under it as it moves. The
	 * offsets turn the event's coordinates into the keyboard view's (a button's own popup).
	 */
	static void handleTouch(GamepadKeyboard controller, MotionEvent event, int offsetX, int offsetY) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				int i = event.getActionIndex();
				int x = (int) event.getX(i) + offsetX;
				int y = (int) event.getY(i) + offsetY;
				PadButton button = buttonAt(controller, x, y);
				if (button == null)
					break;
				// a new finger takes the button over from any earlier one
				button.pointerId = event.getPointerId(i);
				button.pointerState = 1;
				button.downX = button.touchX = x;
				button.downY = button.touchY = y;
				updateButton(controller, button);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					PadButton button = findPointer(controller, event.getPointerId(i), offsetX, offsetY);
					if (button != null) {
						button.touchX = (int) event.getX(i) + offsetX;
						button.touchY = (int) event.getY(i) + offsetY;
						updateButton(controller, button);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < event.getPointerCount(); i++) {
					// An up event releases only the finger that lifted; a cancel releases every
					// finger.
					if (event.getActionMasked() != MotionEvent.ACTION_CANCEL && i != event.getActionIndex())
						continue;
					PadButton button = findPointer(controller, event.getPointerId(i), offsetX, offsetY);
					if (button != null) {
						button.pointerState = 0;
						updateButton(controller, button);
					}
				}
				break;
		}
	}

	// The button a finger goes down on. Anywhere on the D-pad, between its parts too, is the
	// D-pad, which then presses the part under the finger.
	private static PadButton buttonAt(GamepadKeyboard controller, int x, int y) {
		PadButton button = KeyEventSender.findButtonAt(controller, x, y);
		// Button 0 is the whole D-pad: a hit on one of its parts (ids up to 8), or on no button
		// inside its bounds, goes to it.
		if ((button == null || button.buttonId <= 8) && controller.buttons[0].enabled
				&& controller.buttons[0].bounds.contains(x, y))
			return controller.buttons[0];
		return button;
	}

	// Each popup (OverlayView) is a window of its own whose fingers repeat the same pointer ids;
	// there the offset, its button's place, tells which button a pointer holds.
	private static PadButton findPointer(GamepadKeyboard controller, int pointerId, int offsetX, int offsetY) {
		for (int i = 0; i < controller.buttons.length; i++) {
			PadButton button = controller.buttons[i];
			if (button.pointerState != 0 && button.pointerId == pointerId
					&& ((offsetX == 0 && offsetY == 0)
							|| (button.bounds.left == offsetX && button.bounds.top == offsetY)))
				return button;
		}
		return null;
	}

	private static void updateButton(GamepadKeyboard controller, PadButton button) {
		boolean held = button.pointerState != 0;
		int index = button.buttonId;
		if (index == 0) {
			int part = -1;
			// Only a held D-pad looks for a part; a lifted one passes -1, which releases every
			// part.
			for (int i = 1; held && part < 0 && i <= 8; i++)
				if (controller.buttons[i].enabled && controller.buttons[i].bounds.contains(button.touchX, button.touchY))
					part = i;
			pressDpad(controller, part);
		} else if (button.isStick()) {
			// the inverse of PadButton.scaledX/scaledY, so the stick's dot follows the finger
			int x = held ? (button.touchX - button.bounds.centerX()) * 384 / button.bounds.width() : 0;
			int y = held ? (button.touchY - button.bounds.centerY()) * 384 / button.bounds.height() : 0;
			controller.setStickValue(index, x, y, true, true, false);
		} else {
			controller.setButtonPressed(index, held, false);
		}
	}

	// Holds one D-pad part (-1 none), turned clockwise by dpadRotate quarter turns; a diagonal
	// 5-8 also holds both of its directions.
	private static void pressDpad(GamepadKeyboard controller, int part) {
		boolean[] down = new boolean[9];
		if (part > 0) {
			int i = 0;
			while (dpadRing[i] != part)
				i++;
			// Each ring step is an eighth turn, so a quarter turn is 2 steps and & 7 wraps. With
			// dpadRotate 1, up (index 0) becomes right (4, index 2).
			part = dpadRing[(i + 2 * controller.dpadRotate) & 7];
			down[part] = true;
			if (part >= 5) {
				// 5 and 7 add up (1), 6 and 8 down (2); 5 and 6 add left (3), 7 and 8 right (4).
				// So 8 also holds 2 and 4.
				down[(part == 5 || part == 7) ? 1 : 2] = true;
				down[(part == 5 || part == 6) ? 3 : 4] = true;
			}
		}
		// Parts no longer held are released before new ones are pressed, so a move from up to
		// right never holds both.
		for (int i = 1; i <= 8; i++)
			if (!down[i])
				controller.setButtonPressed(i, false, false);
		for (int i = 1; i <= 8; i++)
			if (down[i])
				controller.setButtonPressed(i, true, false);
	}
}
