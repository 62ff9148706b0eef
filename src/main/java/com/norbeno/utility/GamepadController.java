package com.norbeno.utility;

import android.content.Context;

import java.util.ArrayList;

public final class GamepadController extends PermissionChecker {
	public boolean running = false;
	public boolean ready = false;
	public boolean connectionLost = false;

	public GamepadController(Context context, String appName, String action, String deviceName) {
	}

	public final void start(char mode) {
	}

	public final void stop() {
	}

	@Override
	protected ArrayList rootCommands() {
		return null;
	}
}
