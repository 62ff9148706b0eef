package com.norbeno.Selfie;

import android.content.Context;

final class BluezConnection {
	final GamepadKeyboard owner;
	final Context context;
	boolean disconnect = false;

	BluezConnection(GamepadKeyboard owner) {
		this.owner = owner;
		this.context = owner.getContext();
	}

	final void start() {
	}

	final void stop() {
	}
}
