package com.norbeno.Selfie;

import android.os.Handler;

final class KeySequencer {
	final ButtonMapping[] slots = new ButtonMapping[10];
	final Handler handler = new Handler();

	KeySequencer(GamepadKeyboard owner) {
		for (int i = 0; i < slots.length; i++)
			slots[i] = new ButtonMapping();
	}

	final void startMacro(int slot) {
	}

	final void stopMacro(int slot) {
	}

	final void setChoice(int which) {
	}

	final void applyChoice(int which) {
	}
}
