package com.norbeno.Selfie;

final class FeatureChangeTask implements Runnable {
	FeatureChangeTask(BluezStateReceiver receiver) {
	}

	@Override
	public final void run() {
	}
}
