/*
 * Static helpers for an input method: checks of its own state (editing its own app, being the
 * default input method, uinput device nodes, a companion package), thin wrappers over the default
 * SharedPreferences and InputMethodManager, and key-code tables. keyCodeForChar and isShiftedChar
 * together give the key to send for a character and whether Shift goes with it, while
 * keyCodeToName turns a key code into a display name.
 */
package com.norbeno.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;

public final class KeyClassifier { 
    public static boolean isEditingOwnPackage(InputMethodService c) {
        EditorInfo e = c.getCurrentInputEditorInfo();
        // False when no editor is attached; otherwise the editor's package is compared with this
        // app's own.
        return ((e != null) && (c.getPackageName().equals(e.packageName)));
    }

    public static boolean isDefaultInputMethod(Context c) {
        // The setting holds the current input method as a component name "package/class"; keeping
        // the slash after the package makes "a.b/.Service" match for package "a.b" while
        // "a.bc/.Service" does not. A null setting counts as false.
        String defaultIm = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return (defaultIm != null) && (defaultIm.contains(c.getPackageName() + "/"));
    }

    public static boolean isUinputAvailable() {
        // Only tests whether any of three device-node paths exists; whether the app may open the
        // node is not checked.
        return new File("/dev/uinput").exists() || new File("/dev/input/"
            + "uinput").exists() || new File("/dev/misc/uinput").exists();
    }

    public static boolean isAngleBracket(char c) {
        // True only for '<' and '>', the two characters keyCodeForChar sends as the B and N keys.
        boolean k = false;
        switch (c) {
            case '<':
            case '>':
                k = true;
        }
        return k;
    }

    public static String getStringPreference(Context context, String pref, String defValue) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns defValue both when the preferences object is null and when the key is missing.
        return (p != null) ? p.getString(pref, defValue) : defValue;
    }

    public static boolean getBooleanPreference(Context context, String pref) {
        boolean returnResult = false;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false.
        if (p != null) returnResult = p.getBoolean(pref, false); 
        return returnResult;
    }

    public static void putStringPreference(Context context, String prefName, String setting) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (p != null) {
            SharedPreferences.Editor editPref = p.edit();
            if (editPref != null) {
                editPref.putString(prefName, setting);
                // commit writes synchronously before returning; its success result is not checked.
                editPref.commit();
            }
        }
    }

    public static void putBooleanPreference(Context context, String prefName, boolean setting) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (p != null) {
            SharedPreferences.Editor editPref = p.edit();
            if (editPref != null) {
                editPref.putBoolean(prefName, setting);
                // Same synchronous write as putStringPreference, for a boolean value.
                editPref.commit();
            }
        }
    }

    public static boolean showSoftKeyboard(Context context, View v, boolean showForced) {
        boolean returnResult = false;
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED asks that the keyboard stay up until it is hidden explicitly; 0 is an
            // ordinary show request.
            imm.showSoftInput(v, showForced ? InputMethodManager.SHOW_FORCED : 0);
            // True only says the manager was found; whether the keyboard actually appeared is not
            // checked, since showSoftInput's own result is dropped.
            returnResult = true;
        }
        return returnResult;
    }

    /**
     * Input mode 2 works through the companion null keyboard app, com.norbeno.null. A toast tells
     * when it is not installed, and the result says whether it is.
     */
    public static boolean checkNullKeyboard(Context context) {
        try {
            // Flags 0 asks for basic package info; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.norbeno.null", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "com.norbeno.null 未安装", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static void showInputMethodPicker(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the service is not available.
        if (imm != null) imm.showInputMethodPicker();
    }

    /**
     * Stays 0 when no case or rule below applies, for example for a control character such as
     * '\n'.
     */
    public static int keyCodeForChar(char character) {
        int keyCode = 0;

        // Upper-casing first lets 'a' and 'A' share the letter rule; symbols are unchanged by it,
        // so the symbol cases match either way.
        char upperCaseChar = Character.toUpperCase(character);
        switch (upperCaseChar) {
            // Shifted symbols map to the key they share with an unshifted one. For example, '_'
            // (95) goes to the minus key with '-' (45), and '!' (33) goes to KEYCODE_1.
            case 64:    keyCode = KeyEvent.KEYCODE_AT; break;
            case 45:
            case 95:    keyCode = KeyEvent.KEYCODE_MINUS; break;
            // '=' (61) has a key of its own.
            case 61:    keyCode = KeyEvent.KEYCODE_EQUALS; break;
            // '[' (91) and '{' (123) share the left bracket key, as ']' (93) and '}' (125) share
            // the right one.
            case 91:
            case 123:   keyCode = KeyEvent.KEYCODE_LEFT_BRACKET; break;
            case 93:
            case 125:   keyCode = KeyEvent.KEYCODE_RIGHT_BRACKET; break;
            // '\\' (92) and '|' (124) share the backslash key.
            case 92:
            case 124:   keyCode = KeyEvent.KEYCODE_BACKSLASH; break;
            // ';' (59) and ':' (58) share the semicolon key.
            case 59:
            case 58:    keyCode = KeyEvent.KEYCODE_SEMICOLON; break;
            // The apostrophe (39) and the double quote (34) share the apostrophe key.
            case 39:
            case 34:    keyCode = KeyEvent.KEYCODE_APOSTROPHE; break;
            // '`' (96) and '~' (126) share the grave key, and '/' (47) and '?' (63) below share
            // the slash key.
            case 96:
            case 126:   keyCode = KeyEvent.KEYCODE_GRAVE; break;
            case 44:    keyCode = KeyEvent.KEYCODE_COMMA; break;
            case 46:    keyCode = KeyEvent.KEYCODE_PERIOD; break;
            case 47:
            case 63:    keyCode = KeyEvent.KEYCODE_SLASH; break;
            case 33:    keyCode = KeyEvent.KEYCODE_1; break;
            // '#' (35), and below '*' (42) and '+' (43), map to their own POUND, STAR and PLUS
            // keys, which is why isShiftedChar leaves them out.
            case 35:    keyCode = KeyEvent.KEYCODE_POUND; break;
            // '$' (36), '%' (37), '^' (94), '&' (38), '(' (40) and ')' (41) go to the digit keys
            // 4, 5, 6, 7, 9 and 0.
            case 36:    keyCode = KeyEvent.KEYCODE_4; break;
            case 37:    keyCode = KeyEvent.KEYCODE_5; break;
            case 94:    keyCode = KeyEvent.KEYCODE_6; break;
            case 38:    keyCode = KeyEvent.KEYCODE_7; break;
            case 42:    keyCode = KeyEvent.KEYCODE_STAR; break;
            case 40:    keyCode = KeyEvent.KEYCODE_9; break;
            case 41:    keyCode = KeyEvent.KEYCODE_0; break;
            case 43:    keyCode = KeyEvent.KEYCODE_PLUS; break;
            case 32:    keyCode = KeyEvent.KEYCODE_SPACE; break;
            // '<' (60) and '>' (62) go to the B and N keys.
            case 60:    keyCode = KeyEvent.KEYCODE_B; break;
            case 62:    keyCode = KeyEvent.KEYCODE_N; break;
            default:
                // Digits use the consecutive KEYCODE_0 to KEYCODE_9 range: '7' (55) gives 55 - 48
                // = 7 and KEYCODE_0 + 7 = KEYCODE_7.
                if (Character.isDigit(upperCaseChar)) {
                    int digit = upperCaseChar - 48;
                    keyCode = KeyEvent.KEYCODE_0 + digit;
                } else if (Character.isLetter(upperCaseChar)) {
                    // Letters are offset from KEYCODE_A in alphabet order: 'q' becomes 'Q' (81),
                    // 81 - 65 = 16, and KEYCODE_A + 16 = KEYCODE_Q.
                    int distance = upperCaseChar - 65;
                    keyCode = KeyEvent.KEYCODE_A + distance;
                }
                break;
        }

        return keyCode;
    }

    /**
     * True for an upper-case letter or for one of the fifteen symbols listed below, which are
     * exactly the symbols keyCodeForChar puts on a key shared with another character; '@', '#',
     * '*' and '+' have their own keys and are not listed.
     */
    public static boolean isShiftedChar(char keyChar) {
        boolean k = false;
        switch (keyChar) {
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 58:
            case 63:
            case 94:
            case 95:
            case 123:
            case 124:
            case 125:
            case 126:
                // The listed cases fall through into default, whose check can only set k to true,
                // so they still return true.
                k = true;
            default:
                // Lower-case letters, digits and unlisted symbols fail this test and return false.
                if (Character.isUpperCase(keyChar)) k = true;
        }

        return k;
    }

    public static int getScreenWidth(Context ctx) {
        // Width in pixels of the display as currently configured, so it follows the orientation.
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Display name for a key code; any code without a case keeps the generic text, so -1 gives
     * "key -1".
     */
    public static String keyCodeToName(int keyCode) {
        String k = "key " + keyCode;
        // Case order does not matter here; each code may appear only once, since duplicate case
        // labels do not compile.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: k = "Circle/Back-key"; break;
            case KeyEvent.KEYCODE_CALL: k = "Call"; break;
            case KeyEvent.KEYCODE_ENDCALL: k = "End Call"; break;
            // Digit and letter keys are named by their character alone.
            case KeyEvent.KEYCODE_0: k = "0"; break;
            case KeyEvent.KEYCODE_1: k = "1"; break;
            case KeyEvent.KEYCODE_2: k = "2"; break;
            case KeyEvent.KEYCODE_3: k = "3"; break;
            case KeyEvent.KEYCODE_4: k = "4"; break;
            case KeyEvent.KEYCODE_5: k = "5"; break;
            case KeyEvent.KEYCODE_6: k = "6"; break;
            case KeyEvent.KEYCODE_7: k = "7"; break;
            case KeyEvent.KEYCODE_8: k = "8"; break;
            case KeyEvent.KEYCODE_9: k = "9"; break;
            case KeyEvent.KEYCODE_DPAD_UP: k = "D-Pad Up"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: k = "D-Pad Down"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: k = "D-Pad Left"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: k = "D-Pad Right"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: k = "D-Pad Center"; break;
            case KeyEvent.KEYCODE_VOLUME_UP: k = "VolumeUp"; break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: k = "VolumeDown"; break;
            case KeyEvent.KEYCODE_CAMERA: k = "Camera"; break;
            case KeyEvent.KEYCODE_A: k = "A"; break;
            case KeyEvent.KEYCODE_B: k = "B"; break;
            case KeyEvent.KEYCODE_C: k = "C"; break;
            case KeyEvent.KEYCODE_D: k = "D"; break;
            case KeyEvent.KEYCODE_E: k = "E"; break;
            case KeyEvent.KEYCODE_F: k = "F"; break;
            case KeyEvent.KEYCODE_G: k = "G"; break;
            case KeyEvent.KEYCODE_H: k = "H"; break;
            case KeyEvent.KEYCODE_I: k = "I"; break;
            case KeyEvent.KEYCODE_J: k = "J"; break;
            case KeyEvent.KEYCODE_K: k = "K"; break;
            case KeyEvent.KEYCODE_L: k = "L"; break;
            case KeyEvent.KEYCODE_M: k = "M"; break;
            case KeyEvent.KEYCODE_N: k = "N"; break;
            case KeyEvent.KEYCODE_O: k = "O"; break;
            case KeyEvent.KEYCODE_P: k = "P"; break;
            case KeyEvent.KEYCODE_Q: k = "Q"; break;
            case KeyEvent.KEYCODE_R: k = "R"; break;
            case KeyEvent.KEYCODE_S: k = "S"; break;
            case KeyEvent.KEYCODE_T: k = "T"; break;
            case KeyEvent.KEYCODE_U: k = "U"; break;
            case KeyEvent.KEYCODE_V: k = "V"; break;
            case KeyEvent.KEYCODE_W: k = "W"; break;
            case KeyEvent.KEYCODE_X: k = "X"; break;
            case KeyEvent.KEYCODE_Y: k = "Y"; break;
            case KeyEvent.KEYCODE_Z: k = "Z"; break;
            case KeyEvent.KEYCODE_COMMA: k = ","; break;
            case KeyEvent.KEYCODE_PERIOD: k = "."; break;
            case KeyEvent.KEYCODE_ALT_LEFT: k = "Left-Alt"; break;
            case KeyEvent.KEYCODE_ALT_RIGHT: k = "Right-Alt"; break;
            case KeyEvent.KEYCODE_SHIFT_LEFT: k = "Left-Shift"; break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: k = "Right-Shift"; break;
            case KeyEvent.KEYCODE_TAB: k = "Tab"; break;
            case KeyEvent.KEYCODE_SPACE: k = "Space"; break;
            case KeyEvent.KEYCODE_ENTER: k = "Enter"; break;
            case KeyEvent.KEYCODE_DEL: k = "Backspace"; break;
            case KeyEvent.KEYCODE_GRAVE: k = "`"; break;
            case KeyEvent.KEYCODE_MINUS: k = "-"; break;
            case KeyEvent.KEYCODE_EQUALS: k = "="; break;
            case KeyEvent.KEYCODE_LEFT_BRACKET: k = "["; break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET: k = "]"; break;
            case KeyEvent.KEYCODE_BACKSLASH: k = "\\"; break;
            case KeyEvent.KEYCODE_SEMICOLON: k = ";"; break;
            case KeyEvent.KEYCODE_APOSTROPHE: k = "'"; break;
            case KeyEvent.KEYCODE_SLASH: k = "/"; break;
            case KeyEvent.KEYCODE_PLUS: k = "+"; break;
            case KeyEvent.KEYCODE_PAGE_UP: k = "PageUp"; break;
            case KeyEvent.KEYCODE_PAGE_DOWN: k = "PageDown"; break;
            // Gamepad buttons get their own names; shoulder and thumb buttons carry two common
            // names each, such as "L1/LB".
            case KeyEvent.KEYCODE_BUTTON_A: k = "手柄 A"; break;
            case KeyEvent.KEYCODE_BUTTON_B: k = "手柄 B"; break;
            case KeyEvent.KEYCODE_BUTTON_C: k = "手柄 C"; break;
            case KeyEvent.KEYCODE_BUTTON_X: k = "手柄 X"; break;
            case KeyEvent.KEYCODE_BUTTON_Y: k = "手柄 Y"; break;
            case KeyEvent.KEYCODE_BUTTON_Z: k = "手柄 Z"; break;
            case KeyEvent.KEYCODE_BUTTON_L1: k = "手柄 L1/LB"; break;
            case KeyEvent.KEYCODE_BUTTON_R1: k = "手柄 R1/RB"; break;
            case KeyEvent.KEYCODE_BUTTON_L2: k = "手柄 L2"; break;
            case KeyEvent.KEYCODE_BUTTON_R2: k = "手柄 R2"; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: k = "手柄 L3/ThumbL"; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: k = "手柄 R3/ThumbR"; break;
            case KeyEvent.KEYCODE_BUTTON_START: k = "手柄启用"; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: k = "手柄选择"; break;
            case KeyEvent.KEYCODE_BUTTON_MODE: k = "手柄模式"; break;
            case KeyEvent.KEYCODE_ESCAPE: k = "Esc"; break;
            case KeyEvent.KEYCODE_FORWARD_DEL: k = "Delete"; break;
            case KeyEvent.KEYCODE_CTRL_LEFT: k = "Left-Ctrl"; break;
            case KeyEvent.KEYCODE_CTRL_RIGHT: k = "Right-Ctrl"; break;
            case KeyEvent.KEYCODE_MOVE_HOME: k = "Home"; break;
            case KeyEvent.KEYCODE_MOVE_END: k = "End"; break;
            case KeyEvent.KEYCODE_INSERT: k = "Insert"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: k = "MediaPlayPause"; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: k = "MediaStop"; break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: k = "MediaNext"; break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: k = "MediaPrevious"; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: k = "MediaRewind"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: k = "MediaForward"; break;
            case KeyEvent.KEYCODE_F1: k = "F1"; break;
            case KeyEvent.KEYCODE_F2: k = "F2"; break;
            case KeyEvent.KEYCODE_F3: k = "F3"; break;
            case KeyEvent.KEYCODE_F4: k = "F4"; break;
            case KeyEvent.KEYCODE_F5: k = "F5"; break;
            case KeyEvent.KEYCODE_F6: k = "F6"; break;
            case KeyEvent.KEYCODE_F7: k = "F7"; break;
            case KeyEvent.KEYCODE_F8: k = "F8"; break;
            case KeyEvent.KEYCODE_F9: k = "F9"; break;
            case KeyEvent.KEYCODE_F10: k = "F10"; break;
            case KeyEvent.KEYCODE_F11: k = "F11"; break;
            case KeyEvent.KEYCODE_F12: k = "F12"; break;
            case KeyEvent.KEYCODE_SEARCH: k = "Search"; break;
            case KeyEvent.KEYCODE_MENU: k = "菜单"; break;
            case KeyEvent.KEYCODE_BUTTON_1: k = "手柄 1"; break;
            case KeyEvent.KEYCODE_BUTTON_2: k = "手柄 2"; break;
            case KeyEvent.KEYCODE_BUTTON_3: k = "手柄 3"; break;
            case KeyEvent.KEYCODE_BUTTON_4: k = "手柄 4"; break;
            case KeyEvent.KEYCODE_BUTTON_5: k = "手柄 5"; break;
            case KeyEvent.KEYCODE_BUTTON_6: k = "手柄 6"; break;
            case KeyEvent.KEYCODE_BUTTON_7: k = "手柄 7"; break;
            case KeyEvent.KEYCODE_BUTTON_8: k = "手柄 8"; break;
            case KeyEvent.KEYCODE_BUTTON_9: k = "手柄 9"; break;
            case KeyEvent.KEYCODE_BUTTON_10: k = "手柄 10"; break;
            case KeyEvent.KEYCODE_BUTTON_11: k = "手柄 11"; break;
            case KeyEvent.KEYCODE_BUTTON_12: k = "手柄 12"; break;
            // Numpad keys are named apart from the main digit row, so "Numpad 1" and "1" stay
            // distinct.
            case KeyEvent.KEYCODE_NUMPAD_0: k = "Numpad 0"; break;
            case KeyEvent.KEYCODE_NUMPAD_1: k = "Numpad 1"; break;
            case KeyEvent.KEYCODE_NUMPAD_2: k = "Numpad 2"; break;
            case KeyEvent.KEYCODE_NUMPAD_3: k = "Numpad 3"; break;
            case KeyEvent.KEYCODE_NUMPAD_4: k = "Numpad 4"; break;
            case KeyEvent.KEYCODE_NUMPAD_5: k = "Numpad 5"; break;
            case KeyEvent.KEYCODE_NUMPAD_6: k = "Numpad 6"; break;
            case KeyEvent.KEYCODE_NUMPAD_7: k = "Numpad 7"; break;
            case KeyEvent.KEYCODE_NUMPAD_8: k = "Numpad 8"; break;
            case KeyEvent.KEYCODE_NUMPAD_9: k = "Numpad 9"; break;
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE: k = "Numpad Divide"; break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: k = "Numpad Multiply"; break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: k = "Numpad Subtract"; break;
            case KeyEvent.KEYCODE_NUMPAD_ADD: k = "Numpad Add"; break;
            case KeyEvent.KEYCODE_NUMPAD_DOT: k = "Numpad Dot"; break;
            case KeyEvent.KEYCODE_NUMPAD_ENTER: k = "Numpad Enter"; break;
        }
        return k;
    }
}
