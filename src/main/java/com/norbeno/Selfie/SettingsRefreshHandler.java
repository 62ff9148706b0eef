/*
 * Handler bound to the Looper of the thread that creates it, which refreshes the summaries of the
 * host settings screen for message codes 1 and 2 alike. Other codes do nothing, and so does any
 * message while the screen is null.
 */
package com.norbeno.Selfie;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceScreen;

final class SettingsRefreshHandler extends Handler {
	private SoftKeyboardSettings host;
	
	SettingsRefreshHandler(SoftKeyboardSettings host) {
		super();
		this.host = host;
	}
	
	@Override
	public final void handleMessage(Message msg) {
	    PreferenceScreen screen = host.getPreferenceScreen();
	    if (screen != null) {
            switch (msg.what) {
            	case 1: {
                    (host).refreshSummaries(screen);
                    break;
            	}
            	case 2: {
                    (host).refreshSummaries(screen);
                    break;
            	}
            	default:
            		break;
            }
	    }
	}
}
