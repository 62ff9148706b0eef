package com.norbeno.Selfie;

import android.app.Activity;
import android.view.View;

/**
 * Sets the launcher's menu mode to 1 and opens the context menu of a view.
 */
final class LauncherMenuOpenerAlt implements View.OnClickListener {
    private final Activity activityHost;
    private final View widgetView;
    private SoftKeyboardLauncher launcher;
    
    LauncherMenuOpenerAlt(SoftKeyboardLauncher launcher, Activity host, View v) {
        super();
        this.launcher = launcher;
        activityHost = host;
        widgetView = v;
    }

	/**
	 * Mode 1 must be set before opening the menu so the context menu handler sees it.
	 */
	@Override
	public final void onClick(View v) {
        launcher.menuMode = 1;
        activityHost.openContextMenu(widgetView);
	}
}
