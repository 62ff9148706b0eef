package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

/**
 * Handles the option menu for the button at buttonIndex; choice is combined with buttonIndex into
 * one action code.
 */
final class OptionClickListener implements DialogInterface.OnClickListener {

	private final int buttonIndex;
    private final Context context;
	private final IBinder token;
	private final GamepadKeyboard keyboard;

	OptionClickListener(int buttonIndex, Context context, IBinder token, GamepadKeyboard keyboard) {

		this.buttonIndex = buttonIndex;
        this.context = context;
		this.token = token;
		this.keyboard = keyboard;
	}

	@Override  public final void onClick(DialogInterface dialog, int choice) {

		dialog.dismiss();
        int item;
		// Button 0 moves choices 2 and up to codes 12 and up, and buttons 25 and 26 move them to codes
		// 22 and up. Choices 0 and 1 stay shared. For any other button, choice is used as it is.
		switch (buttonIndex) {
		case 0:
            item = (choice >= 2 ? choice + 10 : choice);
            choice = 0;
            break;
		case 25:
		case 26:
            item = (choice >= 2 ? choice + 20 : choice);
            choice = 0;
            break;
        default:
            item = 0;
            break;
		}
		// Example: button 25 with choice 3 gives code 23, which toggles the digital left stick.
		switch (choice + item) {
		case 0:
            // Saves -1 as the key for this button.
            KeyEventSender.saveButtonX(context, PadButton.prefKeyForButton(buttonIndex), -1);
			break;
        case 1: {
            String prefKey = PadButton.prefKeyForButton(buttonIndex);
            // The scale dialog opens only when this button has a preference key. It saves under the
            // key plus "_scale", with the values 15 and 5 and the default scale from resources.
            if (prefKey != null) {
                new SliderDialog(context, token, prefKey + "_scale",
                        context.getString(R.string.pref_scale),
                        "\u6309\u94ae\u592a\u5927\u53ef\u80fd\u4f1a\u5bfc\u81f4\u6309\u94ae\u91cd\u53e0", 15, 5,
                        Integer.valueOf(context.getResources().getString(R.string.pref_default_scale))).show();
            }
            break;
        }
		case 2:
			KeyEventSender.startKeyLearning(keyboard, buttonIndex);
			break;
        case 3: {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\u9009\u62e9\u8f93\u51fa\u952e\u4f4d");
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setItems(SoftKeyboardSettings.buildKeyOptions(context, false, true), new ButtonAssignListener(context, buttonIndex));
            AlertDialog menu = builder.create();
            Window window = menu.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.token = token;
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            menu.show();
            break;
        }
		case 12: {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\u9009\u62e9\u65cb\u8f6c");
            builder.setCancelable(true);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setItems(R.array.pref_dpad_rotate_entry, new DpadRotateListener(context));
            AlertDialog menu = builder.create();
            Window window = menu.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.token = token;
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            menu.show();
			break;
		}
		case 13:
            KeyClassifier.putBooleanPreference(context, "pref_key_8way_on", !keyboard.eightWayOn);
			break;
		case 14:
            KeyClassifier.putBooleanPreference(context, "pref_key_digital_stick_on", !keyboard.digitalStickOn);
			break;
		case 22:
			// Axis capture needs motion event reading; otherwise a toast is shown and nothing
			// changes.
			if (keyboard.readMotionEventOn) {
				keyboard.setPendingAxis(buttonIndex);
				keyboard.keyboardView.invalidate();
				break;
			}
            Toast.makeText(context, "\u8bf7\u542f\u7528\u201c\u4f7f\u7528\u9ad8\u7ea7\u8f93\u5165\u201d", Toast.LENGTH_SHORT).show();
			break;
		case 23:
			if (buttonIndex == 25)
			KeyClassifier.putBooleanPreference(context, "pref_key_digital_left_stick_on", !keyboard.digitalLeftStickOn);
			else KeyClassifier.putBooleanPreference(context, "pref_key_digital_right_stick_on", !keyboard.digitalRightStickOn);
			break;
        case 24:
			// Only button 26 writes this flag. It is saved as true when the button's kind is not 7.
			if (buttonIndex == 26) KeyClassifier.putBooleanPreference(context, "pref_key_right_stick_repeat_on", keyboard.buttons[buttonIndex].kind != 7);
            break;
        case 25:
            // Toggles the field in memory and saves the new value in the same step.
            if (buttonIndex == 26) KeyClassifier.putBooleanPreference(context, "pref_key_pan_bounded_on", keyboard.panBounded = !keyboard.panBounded);
            break;
		default:
			break;
		}
	}
}
