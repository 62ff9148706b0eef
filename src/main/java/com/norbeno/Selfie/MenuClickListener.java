package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.norbeno.utility.KeyClassifier;

/**
 * Handles the main menu; the shown item index is remapped per input mode onto one shared set of
 * actions.
 */
final class MenuClickListener implements DialogInterface.OnClickListener {

	private final int inputMode;
    private final Context context;
	private final IBinder token;
	private final GamepadKeyboard keyboard;

	MenuClickListener(int inputMode, Context context, IBinder token, GamepadKeyboard keyboard) {

		this.inputMode = inputMode;
        this.context = context;
		this.token = token;
		this.keyboard = keyboard;
	}

	@Override  public final void onClick(DialogInterface dialog, int item) {

		dialog.dismiss();
		// map the shown item index to the action index for this input mode
		if (inputMode == 2) {
			switch (item) {
			case 0:
			case 1:
			case 2:
				item += 3;
				break;
			default:
				break;
			}
		} else {
			switch (item) {
			case 1:
			case 2:
			case 3:
				item += 2;
				break;
			default:
				break;
			}
		}
		switch (item) {
		case 0: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("\u9009\u62e9\u624b\u67c4\u7c7b\u578b");
			builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setItems(R.array.pref_keyboard_layout_entry, new KeyboardLayoutListener(context));
			AlertDialog menu = builder.create();
			Window window = menu.getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			// Uses the caller's window token and an attached dialog type, so the dialog can be shown
			// on top of that window.
			attributes.token = token;
			attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(attributes);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			menu.show();
			break;
		}
		case 1:
			// Saves the opposite of the current state, so each tap toggles it.
			KeyClassifier.putBooleanPreference(context, "pref_key_start_on", !keyboard.topButtonsOn);
			break;
		case 2:
			KeyClassifier.putBooleanPreference(context, "pref_key_stick_on", !keyboard.bottomButtonsOn);
			break;
		case 3:
			KeyEventSender.showAddButtonDialog(keyboard, token);
			break;
		case 4:
			SoftKeyboardSettings.applyKeyboardLayout(context, null, true);
            KeyClassifier.putBooleanPreference(context, "pref_key_layout_custom_on", false);
			break;
		case 5:
            // In input mode 2 the keyboard is only toggled, and the edit flag stays as it is.
            if (keyboard.inputMode == 2) {
                keyboard.scheduleKeyboardToggle();
                break;
            }
			KeyClassifier.putBooleanPreference(context, "pref_key_layout_edit_on", false);
			break;
		default:
			break;
		}
	}
}
