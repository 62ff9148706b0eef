package com.norbeno.Selfie;

import android.os.Handler;
import android.os.Message;

/**
 * Plays the ten macro slots. Message slot presses the keys of the slot's current step, and
 * message slot + 10 releases them after the step's duration and goes on to the next step.
 */
final class KeySequencer implements Handler.Callback {
	final ButtonMapping[] slots = new ButtonMapping[10];
	final Handler handler = new Handler(this);
	private final GamepadKeyboard owner;
	private final int[] steps = new int[10];
	private final boolean[] held = new boolean[10];

	KeySequencer(GamepadKeyboard owner) {
		this.owner = owner;
		for (int i = 0; i < slots.length; i++)
			slots[i] = new ButtonMapping();
	}

	// Keys go down in their order and up in reverse, so modifiers stay held around the key.
	private void sendStep(int slot, boolean down) {
		int[] codes = slots[slot].getCodes(steps[slot]);
		for (int i = 0; i < codes.length; i++)
			owner.handleKey(codes[down ? i : codes.length - 1 - i], down, false, -1);
	}

	@Override
	public final boolean handleMessage(Message message) {
		// Press and release messages share the slot as what % 10: both 3 and 13 belong to slot 3.
		int slot = message.what % 10;
		ButtonMapping macro = slots[slot];
		if (message.what < 10) {
			sendStep(slot, true);
			// The release waits the step's duration; a duration of 0 sends it without delay.
			handler.sendEmptyMessageDelayed(slot + 10, macro.getDuration(steps[slot]));
		} else {
			sendStep(slot, false);
			// A repeating step plays again while its button is held.
			if (!held[slot] || !macro.isRepeating(steps[slot]))
				steps[slot]++;
			// Steps count from 1 because part 0 is the label; past the last step the macro ends.
			if (steps[slot] < macro.size())
				handler.sendEmptyMessage(slot);
		}
		return true;
	}

	final void startMacro(int slot) {
		setChoice(slot);
		// held is set after setChoice, whose stopMacro clears it.
		held[slot] = true;
		applyChoice(slot);
	}

	// Drops the pending steps and releases the keys that are down.
	final void stopMacro(int slot) {
		held[slot] = false;
		handler.removeMessages(slot);
		// Only a pending release means keys are down, so only then is a key-up sent.
		if (handler.hasMessages(slot + 10)) {
			handler.removeMessages(slot + 10);
			sendStep(slot, false);
		}
	}

	// A macro picked from the list starts again from its first step, with no button held.
	final void setChoice(int which) {
		stopMacro(which);
		steps[which] = 1;
	}

	final void applyChoice(int which) {
		if (steps[which] < slots[which].size())
			handler.sendEmptyMessage(which);
	}
}
