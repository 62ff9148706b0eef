package com.norbeno.Selfie;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the input method under Robolectric, as Android would: an activity
 * with a focused text field, SoftKeyboard bound to it, and its window shown. keys records what
 * reaches the field, as "down 96" or "up 96".
 */
final class ImeHost {
	final Activity activity;
	final EditText field;
	final EditorInfo info = new EditorInfo();
	final SoftKeyboard ime;
	final GamepadKeyboard controller;
	final List<String> keys = new ArrayList<>();

	ImeHost() {
		// The activity is given window focus so the field can take focus as it would on a device.
		activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		field = new EditText(activity);
		activity.setContentView(field);
		field.requestFocus();
		field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode);
				// Returning false leaves each key to the field's own handling; the listener only
				// records it.
				return false;
			}
		});
		ime = Robolectric.buildService(SoftKeyboard.class).create().get();
		controller = (GamepadKeyboard) read(ime, SoftKeyboard.class, "controller");
		info.packageName = activity.getPackageName();
		info.inputType = EditorInfo.TYPE_CLASS_TEXT;
		// Input starts without the window shown. Tests that need the input view call show() as
		// well.
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		idle();
	}

	/** Shows the input method's window with its input view, as the system does for a focused field. */
	ImeHost show() {
		// The system hands the window its token; Robolectric has no window manager service to do it.
		try {
			Object window = ime.getWindow();
			Method setToken = window.getClass().getDeclaredMethod("setToken", IBinder.class);
			setToken.setAccessible(true);
			setToken.invoke(window, new Binder());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ime.showWindow(true);
		idle();
		return this;
	}

	LatinKeyboardView view() {
		return (LatinKeyboardView) controller.keyboardView;
	}

	/** A touch on the input view at a point of its own coordinates. */
	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// The down time equals the event time, so MOVE and UP here carry only their new
		// coordinates.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** A physical key, as the system hands it to the input method first. */
	boolean key(int keyCode, boolean down) {
		KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		// A false return means SoftKeyboard left the key to the system.
		boolean handled = down ? ime.onKeyDown(keyCode, event) : ime.onKeyUp(keyCode, event);
		idle();
		return handled;
	}

	static void idle() {
		// This runs only tasks due now. Delayed work needs idleFor.
		ShadowLooper.idleMainLooper();
	}

	static Object read(Object target, Class<?> type, String name) {
		try {
			// getDeclaredField finds only fields declared on type itself, so an inherited field
			// needs its declaring class passed.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
