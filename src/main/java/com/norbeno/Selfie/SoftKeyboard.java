package com.norbeno.Selfie;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norbeno.utility.KeyClassifier;

public class SoftKeyboard extends InputMethodService {
    private static String dosboxKey = "isfxshit";  // characters expected in the DOSBox package name, see isDosboxApp()
    protected KeyboardView nullInputView;
    private AdjustableKeyboard tempKeyboard; // used to swap the secondary layouts
    private boolean shifted, shiftOverride;
    private long lastShiftTime;
    private int lastMaxWidth;
    private GamepadKeyboard controller;
    private boolean backPending = false;
    private boolean volumeKeyHeld = false;
    private boolean volumeKeyResult = true;
    private boolean upgraded = false;
    private String currentPackage = "";
    private KeyboardView keyboardView = null;

    /**
     * Main initialization of the input method component.  Be sure to call
     * to super class.
     */
    @Override public void onCreate() {
        super.onCreate();
        // detect the first start of a new version
        Context context = getApplicationContext();
        SharedPreferences m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (m_sharedPreferences != null ) {
            String verCodeKey = "pref_key_version_code";
            String oldVerCode = m_sharedPreferences.getString(verCodeKey, "0");
            // The stored version code "0" means a first install and "1" the current version. Any
            // other stored value marks an upgrade. The new code is written once, so later starts
            // skip this block.
            if (!oldVerCode.equals("1")) {
                if (!oldVerCode.equals("0"))
                    upgraded = true;
                SharedPreferences.Editor m_sharedPreferencesEdit = m_sharedPreferences.edit();
                if (m_sharedPreferencesEdit != null ) {
                    m_sharedPreferencesEdit.putString(verCodeKey, "1");
                    m_sharedPreferencesEdit.commit();
                }
            }
        }
        // The controller is created after the preference check. Every callback below dereferences
        // it.
        controller = new GamepadKeyboard(this);
        controller.init();
    }

    /**
     * Sends a full press, down then up, through the controller.
     */
    private void sendKeyPress(int keyEventCode) {
        controller.sendKeyEvent(keyEventCode, true, false, 0, false);
        controller.sendKeyEvent(keyEventCode, false, false, 0, false);
    }

    private void refreshShiftState() {
        Keyboard currentKeyboard = keyboardView.getKeyboard();
        currentKeyboard.setShifted(false);
        shifted = false;
        // this part will weed out those with no I/O editor info
        if (getCurrentInputEditorInfo() != null) {
            AdjustableKeyboard thisKeyboard = (AdjustableKeyboard) currentKeyboard;
            thisKeyboard.resetKeyLabels();
        }
    }

    /**
     * Shows the active layout, or switches between the primary and secondary
     * layouts; hides the input if there is nothing to switch to.
     */
    protected final void switchKeyboard() {
        if (keyboardView != null) {
            // If another layout is being shown, the first press only restores the active layout.
            // Only a second press toggles layoutIndex between 1 and 2.
            if (keyboardView.getKeyboard() != controller.activeLayout) {
                keyboardView.setKeyboard(controller.activeLayout);
                refreshShiftState();
            } else if (controller.primaryLayout != null && controller.secondaryLayout != null) {
                if (controller.layoutIndex == 1)
                    controller.layoutIndex = 2;
                else
                    controller.layoutIndex = 1;
                controller.updateLayout();
                keyboardView.setKeyboard(controller.activeLayout);
                refreshShiftState();
            } else
                hideInput();
        }
    }

    /**
     * Use this to monitor key events being delivered to the application. We get
     * first crack at them, and can either resume them or let them continue to
     * the app.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (controller.debugKeysOn && event.getRepeatCount() == 0) {
            CharSequence text = "OnKeyDown " + keyCode;
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
        boolean result;
        switch (keyCode) {
        default:
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
                if (event != null && event.getRepeatCount() == 0 && keyboardView != null && keyboardView.handleBack()) {
                    result = true;
                    break;
                }
                if (controller.backKeyAction != 0 && event != null &&
                    event.isLongPress() && keyboardView != null && keyboardView.isShown()) {
                    // if back is long pressed, don't send it along at key up
                    switch (controller.backKeyAction) {
                    case 1:
                        controller.showMenu();
                        break;
                    case 2:
                        // The long-press actions that change what is on screen set backPending.
                        // This makes the matching key-up end quietly in onKeyUp instead of also
                        // closing the keyboard.
                        backPending = true;
                        controller.openSettings();
                        break;
                    case 3:
                        KeyClassifier.showInputMethodPicker(getApplicationContext());
                        break;
                    case 4:
                        backPending = true;
                        controller.requestLayoutSwitch();
                        break;
                    default:
                        break;
                    }
                    result = true;
                    break;
                }
                if (keyboardView != null && keyboardView.isShown()) {
                    // We only care about the keyboard while we're showing it.
                    super.onKeyDown(keyCode, event);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            // The first volume-up press arms volumeKeyHeld and returns volumeKeyResult. Repeats
            // while the key is held return false, so the system sees them. Any other event clears
            // the flag and falls through to the controller.
            if (controller.hotkeyOn && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (event.getRepeatCount() == 0) {
                    if (!controller.isGamepadActive())
                        controller.scheduleKeyboardToggle();
                    volumeKeyHeld = true;
                    result = volumeKeyResult;
                    break;
                }
                if (volumeKeyHeld && event.getRepeatCount() > 0) {
                    result = false;
                    break;
                }
                volumeKeyHeld = false;
            }
            if (controller.handleKeyEvent(keyCode, event, true)) {
                result = true;
                break;
            }
            // otherwise let the system handle it
        case KeyEvent.KEYCODE_MENU:
            result = super.onKeyDown(keyCode, event);
            break;
        }

        // Back and Menu never trigger the not-ready warning. Other keys trigger it only on their
        // first press (repeat count 0), and only while motion input is on and the axes are not yet
        // ready.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU &&
            controller.motionInputOn && event.getRepeatCount() == 0 && !controller.isAxisReady())
            controller.scheduleWarning(false, true);

        // When fixAnrOn is set or input is disabled, the event is always reported as unhandled,
        // even though the handling above has already run. The system then delivers it on to the
        // application.
        return controller.fixAnrOn || !controller.inputEnabled ?
            false : result;
    }

    /**
     * So we can capture the back button and handle it how we want,
     * plus the trigger for the menu button
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (controller.debugKeysOn && event.getRepeatCount() == 0) {
            CharSequence text = "OnKeyUp " + keyCode;
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
        boolean result;
        switch (keyCode) {
        default:
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
                // backPending is read and then cleared at once, so one long-press action swallows
                // only the next Back key-up. A later Back press behaves normally again.
                boolean backIgnored = backPending;
                backPending = false;
                if (event.isCanceled() || backIgnored) {
                    result = true;
                    break;
                }
                if (keyboardView != null && keyboardView.isShown()) {
                    // We only care about the keyboard while we're showing it. A key-down that
                    // closed a popup was not tracked, and the keyboard stays.
                    if (event.isTracking())
                        controller.setKeyboardShown(false);
                    super.onKeyUp(keyCode, event);
                    result = true;
                } else
                    result = false;
                break;
            }
            // Consumes only the key-up that ends a press armed in onKeyDown, and clears the flag
            // for the next press.
            if (controller.hotkeyOn && keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeKeyHeld) {
                volumeKeyHeld = false;
                result = true;
                break;
            }
            if (controller.handleKeyEvent(keyCode, event, false)) {
                result = true;
                break;
            }
            // otherwise let the system handle it
        case KeyEvent.KEYCODE_MENU:
            result = super.onKeyUp(keyCode, event);
            break;
        }
        // The hard-key state is cleared after every key-up, whatever branch handled it.
        controller.clearHardKey();
        return controller.fixAnrOn || !controller.inputEnabled ? false : result;
    }

    public final void handleKey(int primaryCode) {
        if (controller.debugKeysOn) {
            CharSequence text = "Service:OnKey " + primaryCode;
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (upgraded)
            upgraded = false;
        int ch = primaryCode;
        // get alternative key codes on key up if long pressed
        if (keyboardView != null) {
            // A long press stores its alternative code in pendingKeyCode. The code is read once
            // and reset to 0, so it applies to this key only. A stored 0 means there is no
            // alternative, and primaryCode is used instead.
            ch = ((LatinKeyboardView) keyboardView).pendingKeyCode;
            ((LatinKeyboardView) keyboardView).pendingKeyCode = 0;
            if (ch == 0)
                ch = primaryCode;
        }
        // translate arrow characters to key codes
        if (ch == 0x2190)
            ch = -10;
        else if (ch == 0x2192)
            ch = -11;
        else if (ch == 0x2191)
            ch = -12;
        else if (ch == 0x2193)
            ch = -13;
        if (ch == Keyboard.KEYCODE_MODE_CHANGE && keyboardView != null) {
            // toggle between the active layout and its alternative
            Keyboard currentKeyboard = keyboardView.getKeyboard();
            // The mode-change key toggles between the active layout and its alternative. It does
            // nothing when there is no alternative.
            if (currentKeyboard == controller.activeAltLayout)
                currentKeyboard = controller.activeLayout;
            else if (controller.activeAltLayout != null)
                currentKeyboard = controller.activeAltLayout;
            if (currentKeyboard != null) {
                keyboardView.setKeyboard(currentKeyboard);
                refreshShiftState();
            }
        } else if (ch == -104 && keyboardView != null) {
            // swap the secondary layout with its alternative
            if (controller.secondaryAltLayout != null) {
                // The three-way swap exchanges the secondary layout with its alternative. The
                // active pair is then re-pointed at the new secondary pair so that the view and
                // the controller agree.
                tempKeyboard = controller.secondaryLayout;
                controller.secondaryLayout = controller.secondaryAltLayout;
                controller.secondaryAltLayout = tempKeyboard;
                controller.activeLayout = controller.secondaryLayout;
                controller.activeAltLayout = controller.secondaryAltLayout;
                AdjustableKeyboard layout = controller.activeLayout;
                if (layout != null) {
                    keyboardView.setKeyboard(layout);
                    refreshShiftState();
                }
            }
        } else {
        switch(ch) {
            case -142:
            case -141:
            case -140:
            case -139:
            case -138:
            case -137:
            case -136:
            case -135:
            case -134:
            case -133:
            case -132:
            case -131:
            case -124:
            case -113:
            case -112:
            case -111:
            case -59:
            case -57:
                // These negative codes are Android key codes with the sign flipped. For example,
                // -59 sends key code 59 as a down/up pair.
                sendDownUpKeyEvents(-ch);
                break;
            case -123:
            case -122:
            case -93:
            case -92:
            case -25:
            case -24:
            case -23:
            case -22:
            case -21:
            case -20:
                {
                InputConnection ic = getCurrentInputConnection();
                if (ic == null)
                    break;
                boolean fallbackToPlainKey = false;
                EditorInfo info = getCurrentInputEditorInfo();
                // A field with no editor info or TYPE_NULL cannot take the Alt+arrow sequence. In
                // that case the negated code is sent as plain key events instead.
                if (info == null || info.inputType == InputType.TYPE_NULL)
                    fallbackToPlainKey = true;
                switch (ch) {
                case -123: // alt + right
                    if (fallbackToPlainKey)
                        sendDownUpKeyEvents(-ch);
                    else {
                        // The order is Alt down, arrow down, arrow up, Alt up, so the arrow is
                        // seen with Alt held. Reordering these events would drop the modifier.
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                    }
                    break;
                case -122: // alt + left
                    if (fallbackToPlainKey)
                        sendDownUpKeyEvents(-ch);
                    else {
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                    }
                    break;
                case -93: // alt + down
                    if (fallbackToPlainKey)
                        sendDownUpKeyEvents(-ch);
                    else {
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                    }
                    break;
                case -92: // alt + up
                    if (fallbackToPlainKey)
                        sendDownUpKeyEvents(-ch);
                    else {
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                        ic.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT), KeyEvent.FLAG_SOFT_KEYBOARD|KeyEvent.FLAG_KEEP_TOUCH_MODE));
                    }
                    break;
                case -25: // stop selecting
                    ic.performContextMenuAction(android.R.id.stopSelectingText);
                    break;
                case -24: // select text
                    ic.performContextMenuAction(android.R.id.startSelectingText);
                    break;
                case -23: // select all
                    ic.performContextMenuAction(android.R.id.selectAll);
                    break;
                case -22: // paste
                    ic.performContextMenuAction(android.R.id.paste);
                    break;
                case -21: // cut
                    ic.performContextMenuAction(android.R.id.cut);
                    break;
                case -20: // copy
                    ic.performContextMenuAction(android.R.id.copy);
                    break;
                default:
                    break;
                }
                break;
            }
            case -103: // caps lock
            case Keyboard.KEYCODE_SHIFT:
            {
                // Shift and caps lock share this branch. Only plain Shift sets shiftOverride, and
                // both toggle the shifted state of the active layouts.
                boolean capslock = ch == -103;
                if (keyboardView != null) {
                    Keyboard currentKeyboard = keyboardView.getKeyboard();
                    if (currentKeyboard == controller.activeLayout || currentKeyboard == controller.activeAltLayout) {
                        shiftOverride = capslock == false;
                        shifted = !shifted;
                        keyboardView.setShifted(shifted);
                    }
                    // Shift on the qwerty layout switches to the separate shifted panel, and Shift
                    // there switches back. Each switch sets both layouts' shift flags so they stay
                    // in step.
                    if (currentKeyboard == controller.qwertyLayout) {
                        controller.qwertyLayout.setShifted(true);
                        keyboardView.setKeyboard(controller.qwertyShiftLayout);
                        controller.qwertyShiftLayout.setShifted(true);
                    } else if (currentKeyboard == controller.qwertyShiftLayout) {
                        controller.qwertyShiftLayout.setShifted(false);
                        keyboardView.setKeyboard(controller.qwertyLayout);
                        controller.qwertyLayout.setShifted(false);
                    }
                }
                break;
            }
            case -101:
            case Keyboard.KEYCODE_DONE:
                break;
            case -100:
                controller.openSettings();
                break;
            case -13:
            case -12:
            case -11:
            case -10:
                switch (ch) {
                    case -13:
                        sendKeyPress(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case -12:
                        sendKeyPress(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case -11:
                        sendKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case -10:
                        sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    default:
                        break;
                }

                shiftOverride = false;
                break;
            case Keyboard.KEYCODE_DELETE:
            {
                InputConnection ic = getCurrentInputConnection();
                CharSequence before = ic != null ? ic.getTextBeforeCursor(1, 0) : null;
                // When the cursor is at the start of the text, there is nothing left to delete, so
                // shiftOverride is cleared before the delete is sent. An editor that gives no text
                // (null) leaves it as it is.
                if (before != null && before.length() == 0)
                    shiftOverride = false;
                sendKeyPress(KeyEvent.KEYCODE_DEL);
                break;
            }
            case Keyboard.KEYCODE_CANCEL:
                switchKeyboard();
                break;
            default:
                if (keyboardView == null)
                    break;
                // Uppercasing happens only while the view is shown and shifted, and before the
                // character is dispatched.
                if (keyboardView.isShown() && keyboardView.isShifted())
                    ch = Character.toUpperCase(ch);
                switch(ch)  {
                    case '\n':
                        EditorInfo currentInputEditorInfo = getCurrentInputEditorInfo();
                        if (currentInputEditorInfo != null) {
                            // Masking with IME_FLAG_NO_ENTER_ACTION means a field that sets this
                            // flag never matches SEND, NEXT or DONE, so it gets a plain Enter
                            // instead. Nothing is sent at all when there is no editor info.
                            switch (currentInputEditorInfo.imeOptions &
                                    (EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                                case EditorInfo.IME_ACTION_SEND:
                                    {
                                    InputConnection ic = getCurrentInputConnection();
                                    if (ic != null) {
                                        ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
                                    }
                                    }
                                    break;
                                case EditorInfo.IME_ACTION_NEXT:
                                    {
                                    InputConnection ic = getCurrentInputConnection();
                                    if (ic != null) {
                                        ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
                                    }
                                    }
                                    break;
                                case EditorInfo.IME_ACTION_DONE:
                                    {
                                    InputConnection ic = getCurrentInputConnection();
                                    if (ic != null) {
                                        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
                                    }
                                    }
                                    break;
                                default:
                                    sendKeyPress(KeyEvent.KEYCODE_ENTER);
                            }
                        }
                        break;
                    default:
                        // When injecting, modifiers are pressed before the key and released in
                        // reverse order (Alt, Shift, key, Shift, Alt). This keeps each modifier
                        // held for the whole key press.
                        if (controller.isKeyboardInjecting()) {
                            boolean shift = KeyClassifier.isShiftedChar((char) ch);
                            boolean alt = KeyClassifier.isAngleBracket((char) ch);
                            int code = KeyClassifier.keyCodeForChar((char) ch);
                            if (alt)
                                controller.sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, true, false, 0, false);
                            if (shift)
                                controller.sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, true, false, 0, false);
                            sendKeyPress(code);
                            if (shift)
                                controller.sendKeyEvent(KeyEvent.KEYCODE_SHIFT_LEFT, false, false, 0, false);
                            if (alt)
                                controller.sendKeyEvent(KeyEvent.KEYCODE_ALT_LEFT, false, false, 0, false);
                        } else {
                            InputConnection ic = getCurrentInputConnection();
                            if (ic != null) {
                                // The character is committed directly, so it reaches the editor
                                // without any key-event translation.
                                ic.commitText(String.valueOf((char) ch), 1);
                            }
                        }
                        break;
                }
                break;
        }
        }
    }

    public final void sendText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            // The commit is wrapped in a batch edit, so the editor applies the text as one change.
            ic.beginBatchEdit();
            ic.commitText(text, 1);
            ic.endBatchEdit();
        }
    }

    /**
     * With forceShow, the soft input is requested through the window token, and nothing happens if
     * that token is null. Without a keyboard view, a warning is scheduled instead. The method always
     * returns true.
     */
    protected final boolean showInput(boolean forceShow) {
        if (keyboardView != null) {
            if (forceShow) {
                IBinder btoken = getWindow().getWindow().getAttributes().token;
                if (btoken != null) {
                    InputMethodManager mInputMethodManager = (InputMethodManager)
                        getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (mInputMethodManager != null)
                        mInputMethodManager.showSoftInputFromInputMethod(btoken, InputMethodManager.SHOW_IMPLICIT);
                }
            } else
                showWindow(true);
        } else
            controller.scheduleWarning(true, false);
        return true;
    }

    protected final void hideInput() {
        shiftOverride = false;
        // requestHideSelf(0) passes no flags, so the hide is not limited to implicit shows.
        requestHideSelf(0);
        if (keyboardView != null)
            keyboardView.closing();
    }

    @Override public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // Outside fullscreen, the content inset is set to the visible inset, so the application is
        // not resized behind the keyboard.
        if (! isFullscreenMode())
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
    }

    /**
     * Creates the keyboard layouts; they are rebuilt only when the
     * available width changes.
     */
    @Override public void onInitializeInterface() {
        Context context = getApplicationContext();
        // The layouts are rebuilt only on the first call or when getMaxWidth changes. A call at
        // the same width returns early and keeps the current layouts.
        if (controller.activeLayout != null) {
            int displayWidth = getMaxWidth();
            if (displayWidth == lastMaxWidth)
                return;
            lastMaxWidth = displayWidth;
        }
        controller.gamepadLayout = new AdjustableKeyboard(context, R.xml.full_gamepad);
        controller.qwertyLayout = new AdjustableKeyboard(context, R.xml.qwerty);
        controller.qwertyShiftLayout = new AdjustableKeyboard(context, R.xml.qwerty_shift);
        controller.qwertyAltLayout = new AdjustableKeyboard(context, R.xml.terminal);
        controller.updateKeyboardPosition();
        // Defaults are set up only on the first build: the gamepad layout is primary with no
        // alternative, and qwerty is secondary with the terminal layout as its alternative. A
        // rebuild reloads the saved layouts instead.
        if (controller.activeLayout == null) {
            controller.layoutIndex = 1;
            controller.primaryLayout = controller.gamepadLayout;
            controller.primaryAltLayout = null;
            controller.secondaryLayout = controller.qwertyLayout;
            controller.secondaryAltLayout = controller.qwertyAltLayout;
            controller.activeLayout = controller.primaryLayout;
            controller.activeAltLayout = controller.primaryAltLayout;
            controller.loadPreferences(null);
        } else {
            controller.loadLayouts();
        }
        controller.updateLayout();
        if (keyboardView == null)
            keyboardView = controller.createKeyboardView(controller.activeLayout);
        else {
            if (keyboardView != null && controller.activeLayout != null)
                keyboardView.setKeyboard(controller.activeLayout);
        }
    }

    @Override public boolean onEvaluateInputViewShown() {
        return true;
    }

    /**
     * The extracted text view is never shown.
     */
    @Override public void onUpdateExtractingVisibility(EditorInfo ei) {
        setExtractViewShown(false);
    }

    @Override public View onCreateCandidatesView() {
        return null;
    }

    @Override public View onCreateInputView() {
        // With useWindowToken, a placeholder view using the null_kb layout is returned. Otherwise
        // a view is created only when top space is reserved, and null means no input view is
        // shown.
        if (controller.useWindowToken) {
            nullInputView = (KeyboardView) getLayoutInflater().inflate(
                R.layout.input_null, null);
            nullInputView.setKeyboard(new AdjustableKeyboard(this, R.xml.null_kb));
            return nullInputView;
        } else if (controller.reserveTopSpace) {
            keyboardView = controller.createKeyboardView(controller.activeLayout);
            return keyboardView;
        }
        return null;
    }

    /**
     * This is the main point where we do our initialization of the input method
     * to begin operating on an application.  At this point we have been
     * bound to the client, and are now receiving all of the detailed
     * information about the target of our edits.
     */
    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        controller.paused = isDosboxApp();
    }

    @Override public void onFinishInput() {
        super.onFinishInput();

        setCandidatesViewShown(false);

        // The active layout is kept as spareLayout so that the next input view starts on it.
        controller.spareLayout = controller.activeLayout;

        if (keyboardView != null)
            keyboardView.closing();
    }

    @Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        controller.paused = isDosboxApp();

        controller.cancelMacros();

        final InputConnection ic = getCurrentInputConnection();
        if (ic != null)
            ic.finishComposingText();

        // lastShiftTime is reset only for a new field, not when the same field restarts.
        if (! restarting)
            lastShiftTime = 0;

        if (attribute != null) {
            switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
                case InputType.TYPE_CLASS_TEXT:
                controller.spareLayout = controller.activeLayout;
                    break;
                default:
                    controller.spareLayout = controller.activeLayout;
            }
        }

        // The view is reset to an unshifted spare layout on every input start. Any shift state
        // left from the previous field does not carry over.
        if (keyboardView != null) {
            controller.spareLayout.setShifted(false);
            keyboardView.setShifted(false);
            keyboardView.setKeyboard(controller.spareLayout);
            keyboardView.closing();
        }

        controller.spareLayout.resetKeyLabels();

        // macro recording
        if (attribute != null && attribute.privateImeOptions != null &&
            "gk_macro".equals(attribute.privateImeOptions) &&
            controller.primaryLayoutActive)
            controller.requestLayoutSwitch();

        controller.updateKeyPressDuration();
    }

    @Override public void onWindowHidden() {
        super.onWindowHidden();
        controller.setKeyboardShown(false);
    }

    @Override public void onWindowShown() {
        super.onWindowShown();
        controller.setKeyboardShown(true);
    }

    @Override public void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    /**
     * Checks whether the current editor belongs to the expected DOSBox package.
     */
    private boolean isDosboxApp() {
        EditorInfo attribute = getCurrentInputEditorInfo();
        // currentPackage keeps the last known package when there is no editor info, and the
        // controller always receives that value.
        if (attribute != null)
            currentPackage = attribute.packageName;
        controller.currentPackage = currentPackage;
        // While the controller is suspended, no editor counts as the DOSBox app, so
        // controller.paused stays false.
        if (controller.suspended)
            return false;
        // Matches only a package name of exactly 19 characters that ends in ".dosbox" and whose
        // characters at indexes 4 to 11 equal the characters of dosboxKey, taken in a fixed
        // non-sequential order. The length test comes first so that charAt(4) through charAt(11)
        // can never go out of range.
        if ((attribute != null && attribute.packageName.length() == 19) && (currentPackage.endsWith(".dosbox") &&
			(currentPackage.charAt(10) == dosboxKey.charAt(0) && currentPackage.charAt(6) == dosboxKey.charAt(1) && currentPackage.charAt(4) == dosboxKey.charAt(2) &&
                         currentPackage.charAt(11) == dosboxKey.charAt(3) && currentPackage.charAt(8) == dosboxKey.charAt(4) && currentPackage.charAt(7) == dosboxKey.charAt(5) && currentPackage.charAt(5) == dosboxKey.charAt(6) &&
			 currentPackage.charAt(9) == dosboxKey.charAt(7))))
            return true;
        return false;
    }

}
