package com.norbeno.utility;

import android.content.Context;

/**
 * Sends the injection helper one command line per event: touches at screen coordinates, the
 * virtual joystick's axes and buttons, trackball steps and keys.
 */
public final class InputEventHandler {
	// -2 idle, -1 a drag was started and waits for its first repeat, 0 and up the step of the
	// repeated drag in moveRepeat.
	public int dragState = -2;
	// where the last touch command left the finger
	public int lastX = 0;
	public int lastY = 0;
	private static final int DRAG_STEPS = 8;
	private static final long DRAG_STEP_DELAY = 16L;
	private final GamepadController controller;

	public InputEventHandler(Context context, GamepadController controller) {
		this.controller = controller;
	}

	private void touch(String command, int x, int y) {
		controller.send(command);
		lastX = x;
		lastY = y;
	}

	public final void press(int x, int y) {
		touch("down " + x + " " + y, x, y);
	}

	public final void release(int x, int y) {
		touch("up " + x + " " + y, x, y);
	}

	/**
	 * Moves the finger that is down from fromX,fromY to x,y.
	 */
	public final void move(int x, int y, int fromX, int fromY) {
		touch("move " + fromX + " " + fromY + " " + x + " " + y, x, y);
	}

	/**
	 * Puts a finger down at fromX,fromY and slides it to x,y, where it stays down.
	 */
	public final void moveTo(int fromX, int fromY, int x, int y) {
		touch("drag " + fromX + " " + fromY + " " + x + " " + y, x, y);
	}

	/**
	 * A whole swipe: down at fromX,fromY, a slide to x,y, and up there.
	 */
	public final void swipe(int fromX, int fromY, int x, int y) {
		touch("swipe " + fromX + " " + fromY + " " + x + " " + y, x, y);
	}

	/**
	 * One step of a drag from fromX,fromY to x,y that is repeated while the stick is held: a
	 * press, DRAG_STEPS moves, then a release. Returns the delay to the next step; without
	 * repeat, -1 after the release.
	 */
	public final long moveRepeat(int fromX, int fromY, int x, int y, boolean repeat) {
		if (dragState == 0) {
			press(fromX, fromY);
		} else if (dragState <= DRAG_STEPS) {
			move(fromX + (x - fromX) * dragState / DRAG_STEPS, fromY + (y - fromY) * dragState / DRAG_STEPS,
					lastX, lastY);
		} else {
			release(lastX, lastY);
			dragState = 0;
			return repeat ? DRAG_STEP_DELAY : -1L;
		}
		dragState++;
		return DRAG_STEP_DELAY;
	}

	/**
	 * axis 1 and 2 are the left and right stick, 3 and 4 the triggers, 5 and 6 the hat; values
	 * -128..127.
	 */
	public final void sendJoystick(int axis, int x, int y) {
		controller.send("joy " + axis + " " + x + " " + y);
	}

	public final void sendTrackball(float dx, float dy) {
		controller.send("trackball " + dx + " " + dy);
	}

	/**
	 * code is a Linux button code of the virtual joystick, e.g. 304 for BTN_A.
	 */
	public final void sendButton(int code, boolean down) {
		controller.send("button " + code + " " + (down ? 1 : 0));
	}

	/**
	 * keyCode is an Android key code, injected as a key event.
	 */
	public final void sendKey(int keyCode, boolean down) {
		controller.send("key " + keyCode + " " + (down ? 1 : 0));
	}

	/**
	 * Creates or removes the virtual joystick named name (needs uinput).
	 */
	public final void setJoystick(boolean on, String name) {
		controller.send("joystick " + (on ? 1 : 0) + " " + name);
	}

	public final void setMouse(boolean on, String name) {
		controller.send("mouse " + (on ? 1 : 0) + " " + name);
	}
}
