package com.norbeno.Selfie;

import android.app.Activity;
import android.view.View;

/**
 * Sets the launcher's menu mode to 2 and opens the context menu of a view.
 */
final class LauncherMenuOpener implements View.OnClickListener {
    private final Activity activityHost;
    private final View widgetView;
    private SoftKeyboardLauncher launcher;
    
    LauncherMenuOpener(SoftKeyboardLauncher launcher, Activity host, View v) {
        super();
        this.launcher = launcher;
        activityHost = host;
        widgetView = v;
    }

	/**
	 * Mode 2 must be set before opening the menu so the context menu handler sees it.
	 */
	@Override
	public final void onClick(View v) {
	    launcher.menuMode = 2;
        activityHost.openContextMenu(widgetView);
	}
}
