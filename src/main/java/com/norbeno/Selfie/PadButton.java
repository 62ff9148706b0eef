/*
 * Static tables map small integer button ids to Android keycodes, preference keys, labels and
 * drawables. Each instance holds the layout, touch and drawing state of one on-screen gamepad
 * control. Ids 1-4 are D-pad directions that map to keycodes but have no key, label or image. Id 0
 * is the D-pad image, ids 9-20 are face, shoulder and menu buttons, and 25 and 26 are the sticks.
 * Positions come from signed offsets that placeAt turns into pixel bounds. A control is drawn
 * either by draw on a shared canvas or by showPopup in its own PopupWindow over the keyboard view.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PadButton {
	// button id to Android keycode
	public static int toKeyCode(int id) {
		// Ids without a case give 0, including 0, 5-8 and the sticks. Only ids 1-4 and 9-20
		// survive a round trip through fromKeyCode.
		int keyCode = 0;
		
		switch (id) {
			case 1:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case 2:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case 3:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case 4:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			
			case 9:
				keyCode = KeyEvent.KEYCODE_BUTTON_A;
				break;
			case 10:
				keyCode = KeyEvent.KEYCODE_BUTTON_B;
				break;
			case 11:
				keyCode = KeyEvent.KEYCODE_BUTTON_C;
				break;
			case 12:
				keyCode = KeyEvent.KEYCODE_BUTTON_X;
				break;
			case 13:
				keyCode = KeyEvent.KEYCODE_BUTTON_Y;
				break;
			case 14:
				keyCode = KeyEvent.KEYCODE_BUTTON_Z;
				break;
			case 15:
				keyCode = KeyEvent.KEYCODE_BUTTON_L1;
				break;
			case 16:
				keyCode = KeyEvent.KEYCODE_BUTTON_R1;
				break;
			case 17:
				keyCode = KeyEvent.KEYCODE_BUTTON_START;
				break;
			case 18:
				keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
				break;
			case 19:
				keyCode = KeyEvent.KEYCODE_BUTTON_L2;
				break;
			case 20:
				keyCode = KeyEvent.KEYCODE_BUTTON_R2;
				break;
		}
		
		return keyCode;
	}
	
	// Android keycode to button id
	public static int fromKeyCode(int keyCode) {
		// Keycodes without a case give -1, which none of the other tables map to a value.
		int buttonId = -1;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				buttonId = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				buttonId = 2;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				buttonId = 3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				buttonId = 4;
				break;
			
			case KeyEvent.KEYCODE_BUTTON_A:
				buttonId = 9;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				buttonId = 10;
				break;
			case KeyEvent.KEYCODE_BUTTON_C:
				buttonId = 11;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				buttonId = 12;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				buttonId = 13;
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				buttonId = 14;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				buttonId = 15;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				buttonId = 16;
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				buttonId = 17;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				buttonId = 18;
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				buttonId = 19;
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				buttonId = 20;
				break;
		}
		
		return buttonId;
	}

	// pref key
	public static String prefKeyForButton(int id) {
		// Null for every id outside 0, 9-20, 25 and 26, so the direction ids 1-4 have no key.
		String key = null;
		
		switch (id) {
			case 0:
				key = "pref_key_button_dpad";
				break;
			
			case 9:
				key = "pref_key_button_a";
				break;
			case 10:
				key = "pref_key_button_b";
				break;
			case 11:
				key = "pref_key_button_c";
				break;
			case 12:
				key = "pref_key_button_x";
				break;
			case 13:
				key = "pref_key_button_y";
				break;
			case 14:
				key = "pref_key_button_z";
				break;
			case 15:
				key = "pref_key_button_lb";
				break;
			case 16:
				key = "pref_key_button_rb";
				break;
			case 17:
				key = "pref_key_button_start";
				break;
			case 18:
				key = "pref_key_button_select";
				break;
			case 19:
				key = "pref_key_button_l2";
				break;
			case 20:
				key = "pref_key_button_r2";
				break;
				
			case 25:
				key = "pref_key_button_left_stick";
				break;
			case 26:
				key = "pref_key_button_right_stick";
				break;
		}
		
		return key;
	}
	
	// button label
	public static String buttonLabel(Context context, int id) {
		// Covers the same id set as prefKeyForButton; other ids give null.
		String label = null;
		
		switch (id) {
			case 0:
				label = context.getString(R.string.pref_button_dpad);
				break;
			
			case 9:
				label = context.getString(R.string.pref_button_a);
				break;
			case 10:
				label = context.getString(R.string.pref_button_b);
				break;
			case 11:
				label = context.getString(R.string.pref_button_c);
				break;
			case 12:
				label = context.getString(R.string.pref_button_x);
				break;
			case 13:
				label = context.getString(R.string.pref_button_y);
				break;
			case 14:
				label = context.getString(R.string.pref_button_z);
				break;
			case 15:
				label = context.getString(R.string.pref_button_lb);
				break;
			case 16:
				label = context.getString(R.string.pref_button_rb);
				break;
			case 17:
				label = context.getString(R.string.pref_button_start);
				break;
			case 18:
				label = context.getString(R.string.pref_button_select);
				break;
			case 19:
				label = context.getString(R.string.pref_button_l2);
				break;
			case 20:
				label = context.getString(R.string.pref_button_r2);
				break;
				
			case 25:
				label = context.getString(R.string.pref_button_left_stick);
				break;
			case 26:
				label = context.getString(R.string.pref_button_right_stick);
				break;
		}
		
		return label;
	}

	// button drawable
	private static int getDrawableRes(int id) {
		// Covers the same id set as prefKeyForButton; other ids give 0.
		int res = 0;
		
		switch (id) {
			case 0:
				res = R.drawable.dpad;
				break;
			
			case 9:
				res = R.drawable.button_a;
				break;
			case 10:
				res = R.drawable.button_b;
				break;
			case 11:
				res = R.drawable.button_c;
				break;
			case 12:
				res = R.drawable.button_x;
				break;
			case 13:
				res = R.drawable.button_y;
				break;
			case 14:
				res = R.drawable.button_z;
				break;
			case 15:
				res = R.drawable.button_lb;
				break;
			case 16:
				res = R.drawable.button_rb;
				break;
			case 17:
				res = R.drawable.button_start;
				break;
			case 18:
				res = R.drawable.button_select;
				break;
			case 19:
				res = R.drawable.button_l2;
				break;
			case 20:
				res = R.drawable.button_r2;
				break;
				
			case 25:
				res = R.drawable.stick_l;
				break;
			case 26:
				res = R.drawable.stick_r;
				break;
		}
		
		return res;
	}
	
	// pixels
	private static int computeStart(int fullSize, int buttonSize, int offset) {
		int start;
		
		// A positive offset is the distance of the button's centre from the leading edge, a
		// negative one is measured from the trailing edge, and 0 centres the button. For example,
		// with full 1000 and button 100, offset 200 gives 150, -200 gives 750 and 0 gives 450.
		if (offset > 0) {
			start = offset - (buttonSize / 2);
		} else if (offset < 0) {
			start = fullSize + offset - (buttonSize / 2);
		} else /* offset == 0 */ {
			start = (fullSize - buttonSize) / 2;
		}
		
		return start;
	}
	
	/**
	 * Inverse of computeStart: from a start pixel, it returns the signed centre offset measured
	 * from the edge chosen by fixedEdge. Positive means the leading edge, negative the trailing
	 * edge, and 0 means whichever half holds the centre. For example, with full 1000 and button
	 * 100, start 150 gives mid 200, which is below 500, so the result is 200; start 750 gives mid
	 * 800, so -200; a centre of exactly 500 gives 0.
	 */
	public static int computeCentered(int fullSize, int buttonSize, int start, int fixedEdge) {
		int offset;
		int mid = buttonSize / 2 + start;
		int center = fullSize / 2;
		
		// fix edges automatically
		if (fixedEdge == 0) {
			if (mid < center) {
				fixedEdge = 1;
			} else if (mid > center) {
				fixedEdge = -1;
			}
		}
		
		if (fixedEdge > 0) {
			offset = mid;
		} else if (fixedEdge < 0) {
			offset = -(fullSize - mid);
		} else {
			offset = 0;
		}
		
		return offset;
	}
		
	// rendering
	private int[] location = null;
	private Drawable drawable = null;
	private Paint paint = null;
	/**
	 * Created by the first showPopup call with show true, then kept and reused.
	 */
	private PopupWindow popup = null;
	/**
	 * Set by requestRefresh and cleared by showPopup.
	 */
	private boolean refreshPending = false;

	public Rect bounds = null;
	public int buttonId;
	public int offsetX, offsetY;
	public boolean hasImage;
	public int axisX, axisY;
	public int outputKeyCode, inputKeyCode;
	public int lastX, lastY, peakX, peakY;
	/**
	 * Multiplier used by moveFrom; the constructor sets it to 10, which halves the passed scale.
	 */
	public int scale;
	/**
	 * Control type code: the constructor sets 3 for id 25 and 4 for id 26, and isStick also
	 * accepts 7.
	 */
	public int kind;
	public boolean wasEnabled;
	public boolean enabled;
	public boolean hidden;
	public boolean pressed;
	public int padLeft, padTop;
	public int pointerId, pointerState, touchX, touchY, downX, downY;

	PadButton(Context context, final int id) {
		bounds = new Rect(0, 0, 0, 0); 
		location = new int[2];
		axisX = axisY = 0;
		scale = 10;
		pointerId = pointerState = touchX = touchY = downX = downY = 0;
		kind = 0;
		enabled = false;
		pressed = false;
		hidden = false;
		
		buttonId = id;
		pointerState = 0;
		// Ids 1-8, 21-24 and 27-30 get neither a drawable nor a paint, so draw never paints them.
		hasImage = !((buttonId >= 1) && (buttonId <= 8)) &&
			!((buttonId >= 21) && (buttonId <= 24)) &&
			!((buttonId >= 27) && (buttonId <= 30));
		
		if (hasImage) {
			drawable = context.getResources().getDrawable(getDrawableRes(this.buttonId));
		}
		
		// left stick is kind 3, right stick kind 4
		if ((buttonId == 25) || (buttonId == 26)) {
			kind = (buttonId == 25) ? 3 : 4;
		}
		
		if (hasImage) {
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			// The stroke used for the stick dots and for the pressed D-pad outlines.
			paint.setColor(0xff800000);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(5);
			paint.setTextSize(16);
		}
	}
	
	public final void invalidate() {
		if (popup != null) {
			// postInvalidate may be called from any thread; nothing happens before the popup
			// exists.
			popup.getContentView().postInvalidate();
		}
	}
	
	public final void setSize(int w, int h) {
		bounds.set(0, 0, w, h);
	}
	
	public final void placeAt(int fullW, int fullH, float scale) {
		// Stored offsets are first multiplied by half the scale; for example, offsetX 100 at scale
		// 2.0 puts the centre 100 pixels from the left edge.
		int x = computeStart(fullW, bounds.width(), (int)(offsetX * scale / 2));
		int y = computeStart(fullH, bounds.height(), (int)(offsetY * scale / 2));
		// setSize has to come first, since the start position depends on the current width and
		// height.
		bounds.offsetTo(x, y);
	}
	
	public final void setOffsets(int offX, int offY) {
		// If either coordinate is -1 the button is disabled, but the offsets are still stored;
		// unlike setEnabled, this leaves wasEnabled unchanged.
		if ((offX == -1) || (offY == -1)) {
			enabled = false;
		}
		
		offsetX = offX;
		offsetY = offY;
	}
	
	public final void updateBounds() {
		// Copies bounds into the drawable; call this after placeAt or moveFrom so that drawing
		// matches the new position.
		if (hasImage) {
			drawable.setBounds(bounds.left, bounds.top - 0,
					           bounds.right, bounds.bottom - 0);
		}
	}
	
	public final int scaledX(int x) {
		// Maps an axis value to a pixel position, with 256 units spanning two thirds of the width.
		// For example, width 120 and x 128 give 120*128*2/3/256 = 40 pixels right of centre. The
		// integer steps run left to right, so each division truncates.
		return bounds.centerX() + bounds.width() * x * 2 / 3 / 256;
	}
	
	public final int scaledY(int y) {
		return bounds.centerY() + bounds.height() * y * 2 / 3 / 256;
	}
	
	private void drawCenterDot(Canvas canvas, int cx, int cy) {
		canvas.drawCircle(cx, cy, bounds.width() / 6, paint);
	}

	/**
	 * Static route into the private dot drawing, using the button's own paint.
	 */
	static void drawCenterDotOf(PadButton button, Canvas canvas, int cx, int cy) {
		button.drawCenterDot(canvas, cx, cy);
	}

	public final boolean isStick() {
		return (kind == 3) || (kind == 4) || (kind == 7);
	}
	
	public final void draw(Canvas canvas, boolean onDPad, PadButton[] allButtons) {
		if (hasImage && enabled) {
			if (hasImage) {
				if (pressed && onDPad) {
					// An alpha of 0x70 out of 255 dims the image while it is pressed on the D-pad.
					drawable.setAlpha(0x70);
				} else {
					drawable.setAlpha(255);
				}
		
				drawable.draw(canvas);
			}
			
			if (isStick()) {
				// The drawable's centre minus the bounds' centre is 0 after updateBounds, so the
				// dot position follows axisX and axisY.
				drawCenterDot(canvas,
						drawable.getBounds().centerX() - bounds.centerX() + scaledX(axisX),
						drawable.getBounds().centerY() - bounds.centerY() + scaledY(axisY));
			}
				
			// The D-pad image outlines each pressed direction button, so allButtons has to be
			// indexed by id with ids 1-4 present.
			if (buttonId == 0) {
				if (onDPad) {
					if (allButtons[1].pressed) {
						canvas.drawRect(allButtons[1].bounds, paint);
					}
					if (allButtons[2].pressed) {
						canvas.drawRect(allButtons[2].bounds, paint);
					}
					if (allButtons[3].pressed) {
						canvas.drawRect(allButtons[3].bounds, paint);
					}
					if (allButtons[4].pressed) {
						canvas.drawRect(allButtons[4].bounds, paint);
					}
				}
			}
		}
	}
	
	public final void moveFrom(PadButton pos, int movedX, int movedY, float scale) {
		// Places this button at another button's top-left plus movedX and movedY times scale times
		// this.scale, divided by 20. With this.scale at 10, a move of 40 at scale 1.0 lands 20
		// pixels away.
		bounds.offsetTo(
				pos.bounds.left + (int)((movedX * scale * this.scale) / 20),
				pos.bounds.top + (int)((movedY * scale * this.scale) / 20));
	}
	
	public final void showPopup(GamepadKeyboard keyboard, boolean show) {
		// A disabled button always takes the hide path.
		if (!enabled) {
			show = false;
		}
		
		if (show) {
			boolean changed = false;
			
			// The first display builds the popup with the button's drawable as the overlay view's
			// background; the popup accepts touches and is not clipped to the screen.
			if (popup == null) {
				OverlayView view = new OverlayView(this, keyboard);
				view.setBackgroundResource(getDrawableRes(buttonId));
				
				PopupWindow popup = new PopupWindow(keyboard.getContext());
				this.popup = popup;
				popup.setClippingEnabled(false);
				
				popup.setBackgroundDrawable(null);
				popup.setAnimationStyle(0);
				popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				
				popup.setContentView(view);
				popup.setTouchable(true);
				popup.setOutsideTouchable(false);
				changed = true;
			}
			
			if (refreshPending) {
				refreshPending = false;
				changed = true;
			}
			
			// The alpha from the keyboard's transparency and the size from bounds are reapplied
			// only on creation or after requestRefresh.
			if (changed) {
				Drawable background = popup.getContentView().getBackground();
				if (background != null) {
					background.setAlpha(keyboard.transparency);
				}
				
				if (popup.getWidth() != bounds.width()) {
					popup.setWidth(bounds.width());
				}
				
				if (popup.getHeight() != bounds.height()) {
					popup.setHeight(bounds.height());
				}
			}
			
			if (changed || !popup.isShowing()) {
				View keyboardView = keyboard.getKeyboardView();
				if (keyboardView != null) {
					// Bounds are shifted by the keyboard view's window position and visible
					// height. For example, a view at window (0, 1200) with visible height 400
					// gives ox 0 and oy -800, so a button with top 100 appears at y 900.
					int keyboardOffsetY = keyboard.getVisibleHeight();
					
					keyboardView.getLocationInWindow(location);
					int ox = 0 - location[0];
					int oy = keyboardOffsetY;
					oy -= location[1];
					
					// A popup that is already showing is moved and resized in place rather than
					// opened again.
					if (popup.isShowing()) {
						popup.update(bounds.left - ox, bounds.top - oy,
								bounds.width(), bounds.height());
					} else {
						popup.showAtLocation(keyboardView, Gravity.NO_GRAVITY,
								bounds.left - ox, bounds.top - oy);
					}
				}
			}
		} else {
			// Hiding keeps the popup object so it can be reused later.
			if ((popup != null) && popup.isShowing()) {
				popup.dismiss();
			}
		}
	}
	
	public final void setEnabled(boolean enable) {
		enabled = enable;
		// Also records the choice in wasEnabled, which setOffsets does not change.
		wasEnabled = enable;
	}
	
	// makes the next showPopup reapply alpha and size
	public final void requestRefresh() {
		refreshPending = true;
	}
}
