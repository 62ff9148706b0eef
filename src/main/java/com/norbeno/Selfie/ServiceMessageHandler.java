package com.norbeno.Selfie;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

/**
 * Serves the messages that GamepadKeyboard posts to itself. A "what" of 0..30 is a button whose
 * stick value changed, and a negative one releases the key -what after the hold fix delayed it.
 */
final class ServiceMessageHandler extends Handler {
	private static final int LOAD_PREF_NOW = 201;
	private static final int LOAD_PREF_DELAYED = 202;
	private static final int SWITCH_LAYOUT = 203;
	private static final int KEY_MAPPED = 204;
	private static final int KEY_MAP_FAILED = 205;
	private static final int NO_KEY_MAPPED = 206;
	private static final int NOT_READY_WARNING = 207;
	private static final int AUTO_JOYSTICK = 208;
	private static final int FINISH_CURSOR = 209;
	private static final int TOGGLE_KEYBOARD = 210;
	private static final int DELAYED_BUTTONS = 211;
	private static final int PAN_BUTTON = 212;
	private static final int REDRAW = 213;
	private static final int ROOT_WARNING = 214;

	private final GamepadKeyboard owner;
	private final Context context;

	ServiceMessageHandler(GamepadKeyboard owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	private void toast(String text) {
		Toast.makeText(context, owner.appName + ": " + text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void handleMessage(Message message) {
		int what = message.what;
		if (what >= 0 && what < owner.buttons.length) {
			owner.handleButton(what);
			return;
		}
		if (what < 0) {
			owner.sendKey(-what, 0, false, false, false, false);
			return;
		}
		switch (what) {
			case LOAD_PREF_NOW:
				// "" names no single key, so everything but the layouts is reloaded.
				owner.loadPreferences("");
				break;
			case LOAD_PREF_DELAYED:
				owner.loadPreferences(null);
				owner.updateLayout();
				if (owner.keyboardView != null && owner.activeLayout != null)
					owner.keyboardView.setKeyboard(owner.activeLayout);
				break;
			case SWITCH_LAYOUT:
				if (owner.inputMode == 1)
					((SoftKeyboard) context).switchKeyboard();
				break;
			case KEY_MAPPED:
				toast(KeyClassifier.keyCodeToName(owner.lastMappedKey) + " 已保存为输入键");
				break;
			case KEY_MAP_FAILED:
				toast(KeyClassifier.keyCodeToName(owner.lastMappedKey) + " 无法映射，请换一个按键");
				break;
			case NO_KEY_MAPPED:
				toast("没有按键被映射");
				break;
			case NOT_READY_WARNING:
				toast("手柄尚未就绪，请稍候");
				break;
			case ROOT_WARNING:
				toast("需要 root 权限，注入服务未启动");
				break;
			case AUTO_JOYSTICK:
				// One second after the inject service started, the virtual devices it needs are
				// created; a service that stopped meanwhile is reported instead.
				if (owner.injectService.running) {
					if (owner.joystickOn)
						owner.eventInjector.setJoystick(true, "Selfie");
					if (owner.mouseOn)
						owner.eventInjector.setMouse(true, "norbeno_mouse");
				} else {
					owner.scheduleWarning(true, true);
				}
				break;
			case FINISH_CURSOR:
				owner.updateTouchPad(26, 1);
				break;
			case PAN_BUTTON:
				owner.updateTouchPad(message.arg1, 0);
				break;
			case TOGGLE_KEYBOARD:
				owner.setKeyboardShown(!owner.keyboardShown);
				break;
			case DELAYED_BUTTONS:
				owner.setButtonsVisible(true);
				break;
			case REDRAW:
				if (owner.keyboardView != null)
					owner.keyboardView.invalidate();
				break;
			default:
				break;
		}
	}
}
