package com.norbeno.Selfie;

final class RootInputController {
	final GamepadKeyboard owner;

	RootInputController(GamepadKeyboard owner, String appName) {
		this.owner = owner;
	}

	final void start() {
	}

	final void stop() {
	}

	final boolean isReady() {
		return false;
	}

	final void configure(boolean motion, boolean mouse) {
	}

	final void refresh() {
	}

	final boolean handlesKey(int keyCode) {
		return false;
	}

	final void finishCentering(int axis) {
	}

	final void requestRoot() {
	}
}
