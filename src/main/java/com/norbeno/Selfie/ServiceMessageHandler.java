package com.norbeno.Selfie;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler extends Handler {
	ServiceMessageHandler(GamepadKeyboard owner, Context context) {
	}

	@Override
	public final void handleMessage(Message message) {
	}
}
