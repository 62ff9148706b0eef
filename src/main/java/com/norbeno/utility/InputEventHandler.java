package com.norbeno.utility;

import android.content.Context;

public final class InputEventHandler {
	public int dragState = -2;
	public int lastX = 0;
	public int lastY = 0;

	public InputEventHandler(Context context, GamepadController controller) {
	}

	public final void press(int x, int y) {
	}

	public final void release(int x, int y) {
	}

	public final void move(int x, int y, int fromX, int fromY) {
	}

	public final void moveTo(int fromX, int fromY, int x, int y) {
	}

	public final void swipe(int fromX, int fromY, int x, int y) {
	}

	public final long moveRepeat(int fromX, int fromY, int x, int y, boolean repeat) {
		return -1;
	}

	public final void sendJoystick(int axis, int x, int y) {
	}

	public final void sendTrackball(float dx, float dy) {
	}

	public final void sendButton(int code, boolean down) {
	}

	public final void sendKey(int keyCode, boolean down) {
	}

	public final void setJoystick(boolean on, String name) {
	}

	public final void setMouse(boolean on, String name) {
	}
}
