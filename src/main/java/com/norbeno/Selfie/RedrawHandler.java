/*
 * Main-thread handler for InputTestView. Message 1 drops the tracked touch events, repaints the
 * background and redraws the hint. Message 3 asks KeyClassifier to show the soft keyboard for the
 * editor's test view.
 */
package com.norbeno.Selfie;

import android.os.Handler;
import android.os.Message;

import com.norbeno.utility.KeyClassifier;

final class RedrawHandler extends Handler {
	private InputTestView view;

	RedrawHandler(InputTestView view) {
		this.view = view;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
			case 1:
				view.invalidate();
				view.trackedEvent = null;
				view.pendingEvent = null;
				// Kinds 0 leaves the clear timer unarmed, so this message does not repeat.
				view.drawState(0, 0, 0, null, null);
				view.drawHint();
				break;
			case 3:
				KeyClassifier.showSoftKeyboard(view.editor.getApplicationContext(), view.editor.testView, false);
				break;
		}
	}
}
