/*
 * Runs actions for messages with negative what codes: a redraw, a root request, X or Y button
 * presses, or a zeroed stick.
 */
package com.norbeno.Selfie;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

final class KeyMessageHandler extends Handler {

	private RootInputController controller;

	KeyMessageHandler(RootInputController controller) {

		this.controller = controller;
	}

	@Override  public final void handleMessage(Message message) {

		switch (message.what) {
		case -7:
			controller.owner.scheduleRedraw();
			break;
		case -6:
			controller.requestRoot();
			break;
		case -5:
			controller.owner.sendKey(KeyEvent.KEYCODE_BUTTON_Y, 308, false, false, false, false);
			break;
		case -4:
			controller.owner.sendKey(KeyEvent.KEYCODE_BUTTON_X, 307, false, false, false, false);
			break;
		default:
			// Any other negative code names a stick by its magnitude, so -2 sets stick 2 to 0,0.
			// Zero and positive codes do nothing.
			if (message.what < 0)
			controller.owner.setStickValue(-message.what, 0, 0, true, true, true);
			break;
		}
	}
}
