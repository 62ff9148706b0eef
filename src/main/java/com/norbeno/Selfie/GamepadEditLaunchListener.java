/*
 * On click, shows a short toast built from the given name when the app is not the default input
 * method. It then starts GamepadEdit from the launcher in either case, with flags that clear
 * activities above it and allow a new task.
 */
package com.norbeno.Selfie;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

final class GamepadEditLaunchListener implements View.OnClickListener {
	private SoftKeyboardLauncher launcher;
	private final Activity host;
	private final String name;
	
	GamepadEditLaunchListener(SoftKeyboardLauncher launcher, Activity host, String name) {
		super();
		
		this.launcher = launcher;
		this.host = host;
		this.name = name;
	}
	
	@Override
	public final void onClick(View v) {
		if (!KeyClassifier.isDefaultInputMethod(host)) {
			Toast.makeText(
					host,
					name + "\u672a\u542f\u7528",
					Toast.LENGTH_SHORT).show();
		}
		Intent i = new Intent(launcher, GamepadEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		launcher.startActivity(i);
	}
}
