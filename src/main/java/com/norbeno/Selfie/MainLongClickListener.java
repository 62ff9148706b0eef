/*
 * Long-click handler that opens the host's menu and returns true to consume the press, so no
 * normal click follows it.
 */
package com.norbeno.Selfie;

import android.view.View;

final class MainLongClickListener implements View.OnLongClickListener {
	private GamepadKeyboard owner;

	MainLongClickListener(GamepadKeyboard owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onLongClick(View view) {
		owner.showMenu();
		return true;
	}
}
