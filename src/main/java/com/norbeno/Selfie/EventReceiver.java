package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EventReceiver extends BroadcastReceiver {
	EventReceiver(An2AnConnector owner) {
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
	}
}
