/*
 * Test surface that draws the input it receives straight onto the SurfaceHolder canvas: key names
 * with their up or down state, and touch pointers as crosshairs and circles. Key and touch
 * callbacks call drawState with a bit mask for the event kind. drawState draws the matching text,
 * keeps a copy of the last touch event, and schedules RedrawHandler message 1 two seconds later,
 * which clears that state and redraws the hint. surfaceChanged sets the scale and, on its first
 * call, may schedule message 3 to show the soft keyboard. The view reports itself as a text editor
 * so an input method can attach to it.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.norbeno.utility.KeyClassifier;

final class InputTestView extends SurfaceView implements SurfaceHolder.Callback {
	private Context context;
	final GamepadEdit editor;
	/**
	 * Cleared by the first surfaceChanged, so the soft-keyboard request is scheduled at most once.
	 */
	boolean needsInit = true;
	/**
	 * Private copy of the last touch event. Every drawState call redraws it until message 1 sets
	 * it to null.
	 */
	MotionEvent trackedEvent = null;
	MotionEvent pendingEvent = null;
	private Paint textPaint;
	/**
	 * Paints are indexed by pointer id, but drawPointers draws only ids below five.
	 */
	private Paint[] pointerPaints = new Paint[10];
	private int[] pointerColors = new int[10];
	private int width, height;
	/**
	 * Size factor equal to the larger surface side divided by 480, so a 1280 by 720 surface gives
	 * about 2.67. Every text position and size is multiplied by it.
	 */
	private float scale = 1f;
	Handler handler = new RedrawHandler(this);
	/**
	 * Label of the last non-move touch action, used to tag the moves that follow, for example
	 * PDN:M.
	 */
	private String lastAction = null;

	public InputTestView(GamepadEdit edit, Context context) {
		super(context);
		editor = edit;
		setup(context);
	}

	final void drawHint() {
		SurfaceHolder holder = getHolder();
		if (holder != null) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				canvas.drawText("隐藏键盘触摸仿真测试", 10 * scale, 15 * scale, textPaint);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * kinds is a bit mask: 1 mouse motion, 2 mouse button, 8 key, 16 trackball, 32 touch. Bits 1,
	 * 16 and 32 need a non-null event, and bit 8 needs a non-null keyEvent. A value of 0 only
	 * paints the background and any tracked pointers.
	 */
	final void drawState(int kinds, int source, int deviceId, MotionEvent event, KeyEvent keyEvent) {
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			synchronized (holder) {
				canvas = holder.lockCanvas(null);
				if (canvas != null) {
					int startX = (int) (10 * scale);
					int startY = (int) (15 * scale);
					int startY2 = (int) (35 * scale);

					// Dropping the pending clear makes the two-second timeout restart from this
					// event.
					handler.removeMessages(1);
					canvas.drawColor(Color.BLACK);

					if ((kinds & 1) != 0) {
						canvas.drawText("Mouse Motion detected", startX, startY, textPaint);
						canvas.drawText("src:" + Integer.toHexString(source) + " deviceID:" + deviceId + " x=" + event.getX() + " y=" + event.getY(), startX, startY2, textPaint);
					}
					if ((kinds & 2) != 0) {
						canvas.drawText("Mouse Button detected", startX, startY, textPaint);
					}
					if ((kinds & 16) != 0) {
						canvas.drawText("Trackball Motion detected", startX, startY, textPaint);
						canvas.drawText("src:" + Integer.toHexString(source) + " deviceID:" + deviceId + " x=" + String.format("%.2f", event.getX()) + " y=" + String.format("%.2f", event.getY()), startX, startY2, textPaint);
					}
					if ((kinds & 8) != 0) {
						int keyCode = keyEvent.getKeyCode();
						String keyName = keyCode == KeyEvent.KEYCODE_BACK && !keyEvent.isAltPressed() ? "返回" : KeyClassifier.keyCodeToName(keyCode);
						canvas.drawText("" + keyName, startX, startY, textPaint);
						String action = keyEvent.getAction() == KeyEvent.ACTION_DOWN ? "DN" : "UP";
						canvas.drawText(action, width - 55 * scale, startY, textPaint);
					}
					// The old copy is recycled and a fresh one is taken with obtain, because the
					// framework may reuse the incoming event after onTouchEvent returns.
					if ((kinds & 32) != 0) {
						if (trackedEvent != null)
							trackedEvent.recycle();
						trackedEvent = MotionEvent.obtain(event);
					}
					if (trackedEvent != null) {
						drawPointers(canvas, trackedEvent);
					}
					// Only non-empty redraws arm the clear timer. The kinds 0 call made by
					// RedrawHandler therefore does not schedule itself again.
					if (kinds != 0) {
						handler.sendEmptyMessageDelayed(1, 2000);
					}
				}
			}
		} finally {
			// The finally block posts the canvas even if drawing throws, so the surface does not
			// stay locked.
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	private void setup(Context context) {
		this.context = context;
		textPaint = new Paint();
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(16 * scale);
		textPaint.setAntiAlias(true);
		pointerColors[0] = Color.BLUE;
		pointerColors[1] = Color.RED;
		pointerColors[2] = Color.GREEN;
		pointerColors[3] = Color.YELLOW;
		pointerColors[4] = Color.CYAN;
		pointerColors[5] = Color.MAGENTA;
		pointerColors[6] = Color.DKGRAY;
		pointerColors[7] = Color.WHITE;
		pointerColors[8] = Color.LTGRAY;
		pointerColors[9] = Color.GRAY;
		for (int i = 0; i < 10; i++) {
			pointerPaints[i] = new Paint();
			pointerPaints[i].setColor(pointerColors[i]);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		getHolder().addCallback(this);
	}

	/**
	 * For each pointer with id below five, draws a horizontal and a vertical line through it, a
	 * circle of radius 40 times scale, and its coordinates on row 2+id+1. For id 0 that row is at
	 * (3*20+15)*scale = 75*scale.
	 */
	private void drawPointers(Canvas canvas, MotionEvent event) {
		int count = event.getPointerCount();
		// Caps the loop at the ten paints.
		if (count > 10) {
			count = 10;
		}
		if (canvas != null) {
			int y = (int) (55 * scale);
			canvas.drawText("触点： " + count, 10 * scale, y, textPaint);
			String action = "unknown";
			boolean isNew = true;
			int actionIndex = 0;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					action = "DN";
					break;
				case MotionEvent.ACTION_UP:
					action = "UP";
					isNew = false;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					action = "PDN";
					break;
				case MotionEvent.ACTION_POINTER_UP:
					action = "PUP";
					// For a pointer-up, these action bits give the index of the lifted pointer,
					// which is compared with i below.
					actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					isNew = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (lastAction != null) {
						action = lastAction + ":M";
					} else {
						action = "MOVE";
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					action = "CANCEL";
					break;
				case MotionEvent.ACTION_OUTSIDE:
					action = "OUTSIDE";
					break;
			}
			// Moves never overwrite lastAction, so later moves keep the last down or up tag
			// instead of piling up :M suffixes.
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				lastAction = action;
			}
			canvas.drawText(action, width - 55 * scale, y, textPaint);
			for (int i = 0; i < count; i++) {
				int id = event.getPointerId(i);
				if (id < 5) {
					int x = (int) event.getX(i);
					int yPos = (int) event.getY(i);
					Paint paint = pointerPaints[id];
					event.getPressure(i);
					event.getSize(i);
					// Only the pointer that was just lifted is drawn as an outline
					boolean fill = actionIndex == i ? isNew : true;
					// FILL is set again each time because a paint keeps its style between calls,
					// and an earlier pointer-up may have left it as STROKE.
					paint.setStyle(Paint.Style.FILL);
					canvas.drawLine(0, yPos, width, yPos, paint);
					canvas.drawLine(x, 0, x, height, paint);
					int y2 = (int) (((2 + id + 1) * 20 + 15) * scale);
					canvas.drawText("x" + id + "=" + x, 10 * scale, y2, textPaint);
					canvas.drawText("y" + id + "=" + yPos, 70 * scale, y2, textPaint);
					canvas.drawText("id" + id + "=" + id, width - 55 * scale, y2, textPaint);
					if (!fill) {
						paint.setStyle(Paint.Style.STROKE);
					}
					canvas.drawCircle(x, yPos, 40 * scale, paint);
				}
			}
		}
		if (event.getPointerCount() <= 0) {
			canvas.drawColor(Color.BLACK);
		}
	}

	/**
	 * Reads the event source only on Gingerbread or later (otherwise 0), then draws with the key
	 * bit.
	 */
	private void handleKey(KeyEvent event) {
		int source = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				source = event.getSource();
			} catch (NoSuchMethodError ignored) {}
		}
		invalidate();
		drawState(8, source, event.getDeviceId(), null, event);
	}

	/**
	 * Returning true lets an input method be shown for this view.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Sets inputType 0 and a private IME option on the editor info. When the superclass
		// returns no connection, a BaseInputConnection kept on the editor is created once and
		// reused.
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		outAttrs.inputType = 0;
		outAttrs.privateImeOptions = "gk_test";
		if (conn == null) {
			if (editor.inputConnection == null) {
				editor.inputConnection = new BaseInputConnection(this, false);
			}
			conn = editor.inputConnection;
		}
		return conn;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		handleKey(event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		handleKey(event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Only down, up, pointer down, pointer up and move are drawn. Every event is still consumed by
	 * returning true, so the rest of the gesture keeps arriving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int source = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				source = event.getSource();
			} catch (NoSuchMethodError ignored) {}
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_MOVE:
				invalidate();
				drawState(32, source, event.getDeviceId(), event, null);
				// A 10 ms sleep after each move slows the rate of redraws on the calling thread.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ignored) {}
				}
				break;
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Runs only on the first surface change, so later rotations do not request the keyboard
		// again.
		if (needsInit) {
			needsInit = false;
			if (editor.showOnStart) {
				handler.sendEmptyMessageDelayed(3, 500);
			}
		}
		width = w;
		height = h;
		if (w > h) {
			scale = w / 480f;
		} else {
			scale = h / 480f;
		}
		textPaint.setTextSize(16 * scale);
		drawHint();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
}
