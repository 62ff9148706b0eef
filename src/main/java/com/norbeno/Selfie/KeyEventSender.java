/*
 * Handles touches on the gamepad layout editor. A press picks a button and a move drags it. A
 * release under 200 ms opens that button's option dialog, and a longer one saves its new position
 * to the default shared preferences. A release that selected no button opens a menu for adding
 * buttons, restoring the default layout or leaving edit mode. Static helpers find the button under
 * a point, store positions, start key learning, list hidden buttons for re-adding and fill anchor
 * points for layout presets. Every dialog is bound to the host's window token as an
 * application-attached dialog.
 */
package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norbeno.utility.KeyClassifier;

import java.util.ArrayList;

final class KeyEventSender {
    /**
     * The button being dragged from down to up. It is null when the press hit nothing or hit a
     * button without an image.
     */
    private PadButton selected = null;
    /**
     * Static, so every instance shares the scale passed to the most recent constructor.
     */
    private static float scale;
    /**
     * Touch point and button top-left captured at ACTION_DOWN. Moves are applied relative to these
     * values.
     */
    private float downX, downY;
    private int startLeft, startTop;
    private GamepadKeyboard host;
    private View view;

    KeyEventSender(GamepadKeyboard host, View view, float scale) {
        this.host = host;
        this.view = view;
        KeyEventSender.scale = scale;
    }

    /**
     * Returns the enabled button that contains the point. Index 0, the D-pad, is checked and
     * returned only in layout edit mode. Buttons 1 to 8 are tested before the D-pad's area blocks
     * anything. From index 9 onward, a point inside an enabled D-pad yields null.
     */
    public static PadButton findButtonAt(GamepadKeyboard host, int x, int y) {
        if (host.layoutEditOn) {
            if (host.buttons[0].enabled && host.buttons[0].bounds.contains(x, y)) {
                return host.buttons[0];
            }
        }
        for (int i = 1; i < host.buttons.length; i++) {
            PadButton sb = host.buttons[i];
            if (host.buttons[0].enabled && (i > 8) &&
                host.buttons[0].bounds.contains(x, y)) {
                return null;     // the D-pad at index 0 hides the buttons past index 8
            }
            if (sb.enabled && sb.bounds.contains(x, y))
                return sb;
        }
        return null;
    }

    /**
     * Stores only an x position, and y is written as 0.
     */
    static void saveButtonX(Context context, String id, int x) {
        saveButtonPosition(context, id, x, 0);
    }

    /**
     * Writes both coordinates as strings under id_x and id_y and turns pref_key_layout_custom_on
     * on, then commits synchronously. A null id, prefs or editor writes nothing.
     */
    static void saveButtonPosition(Context context, String id, int x, int y) {
        if (id == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(id + "_x", String.valueOf(x));
        editor.putString(id + "_y", String.valueOf(y));
        editor.putBoolean("pref_key_layout_custom_on", true);
        editor.commit();
    }

    static void startKeyLearning(GamepadKeyboard host, int buttonIndex) {
        // The next key pressed becomes the input key of the button; the view is redrawn to show it.
        host.hardKeyIndex = buttonIndex;
        // Clearing lastMappedKey drops any key recorded before learning began.
        host.lastMappedKey = 0;
        host.keyboardView.invalidate();
    }

    /**
     * Lists buttons that have an image and were enabled before but are now disabled, labelled by
     * buttonLabel. ClearListListener receives the indices list to resolve the chosen row. With no
     * such button, the dialog shows only a message and a cancel button.
     */
    static void showAddButtonDialog(GamepadKeyboard host, IBinder token) {
        Context context = host.getContext();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < host.buttons.length; i++) {
            PadButton sb = host.buttons[i];
            // only buttons that are offered but not yet shown
            if (sb.hasImage && sb.wasEnabled && !sb.enabled) {
                String label = PadButton.buttonLabel(context, sb.buttonId);
                // A button without a label is left out of both lists, so labels and indices stay
                // aligned row for row.
                if (label != null) {
                    labels.add(label);
                    indices.add(Integer.valueOf(i));
                }
            }
        }
        CharSequence[] items = new CharSequence[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            items[i] = labels.get(i);
        }
        // Only labels is cleared after copying. indices is still needed by the listener.
        labels.clear();
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setTitle("添加按钮/摇杆");
        dialog_builder.setCancelable(true);
        dialog_builder.setNegativeButton(android.R.string.cancel, null);
        if (items.length == 0) {
            dialog_builder.setMessage("（没有未使用的按钮/摇杆）");
        } else {
            dialog_builder.setItems(items, new ClearListListener(context, indices));
        }
        AlertDialog clickdialog = dialog_builder.create();
        Window clickwin = clickdialog.getWindow();
        WindowManager.LayoutParams clickparams = clickwin.getAttributes();
        clickparams.token = token;
        clickparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        clickwin.setAttributes(clickparams);
        clickwin.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        clickdialog.show();
    }

    /**
     * Sets default coordinates for anchors 0, 9 to 20 and 25 to 26, then lets the named preset
     * move some of them. An unrecognised preset keeps the defaults. The anchors array must hold
     * non-null points up to index 26.
     */
    public static void applyLayoutPreset(String preset, Point[] anchors) {
        anchors[0].set(150, -150);
        anchors[17].set(0, -200);
        anchors[18].set(0, -100);
        anchors[25].set(340, -450);
        anchors[26].set(-340, -450);

        anchors[9].set(-50, -75);
        anchors[10].set(-150, -75);
        anchors[11].set(-250, -75);
        anchors[12].set(-50, -225);
        anchors[13].set(-150, -225);
        anchors[14].set(-250, -225);
        anchors[15].set(100, -350);
        anchors[16].set(-100, -350);
        anchors[19].set(100, -450);
        anchors[20].set(-100, -450);

        // For example, "2Buttons" moves anchor 9 to (-75, -225) and anchor 10 to (-225, -75), and
        // every other anchor keeps its default.
        if (preset.contentEquals("2Buttons")) {
            anchors[9].set(-75, -225);
            anchors[10].set(-225, -75);
        } else if (preset.contentEquals("4Buttons")) {
            anchors[9].set(-50, -150);
            anchors[10].set(-150, -50);
            anchors[12].set(-150, -250);
            anchors[13].set(-250, -150);
        } else if (preset.contentEquals("6Buttons") || preset.contentEquals("8Buttons") || preset.contentEquals("10Buttons")) {
            anchors[9].set(-50, -75);
            anchors[10].set(-150, -75);
            anchors[11].set(-250, -75);
            anchors[12].set(-50, -225);
            anchors[13].set(-150, -225);
            anchors[14].set(-250, -225);
            if (preset.contentEquals("8Buttons") || preset.contentEquals("10Buttons")) {
                anchors[15].set(100, -350);
                anchors[16].set(-100, -350);
            }
            if (preset.contentEquals("10Buttons")) {
                anchors[19].set(100, -450);
                anchors[20].set(-100, -450);
            }
        } else if (preset.contentEquals("6ButtonsPanel")) {
            anchors[9].set(50, -50);
            anchors[10].set(150, -50);
            anchors[11].set(250, -50);
            anchors[12].set(-50, -50);
            anchors[13].set(-150, -50);
            anchors[14].set(-250, -50);
        }
    }

    /**
     * selected carries the picked button from down through move to up, where it is cleared.
     */
    public final void handleTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                selected = findButtonAt(host, (int) event.getX(),
                        (int) event.getY());
                if (selected != null) {
                    // Touches on buttons 1 to 8 select the D-pad at index 0 instead.
                    if (selected.buttonId > 0 && selected.buttonId <= 8) selected = host.buttons[0];
                    if (selected.hasImage) { // if dragging is allowed
                        downX = event.getX();
                        downY = event.getY();
                        startLeft = selected.bounds.left;
                        startTop = selected.bounds.top;
                    }
                    else selected = null;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected != null) {
                    // A release less than 200 ms after the down counts as a tap and opens this
                    // button's options. A longer press is treated as a drag and its position is
                    // saved.
                    if (event.getEventTime() - event.getDownTime() < 200) {       // 触发选项菜单
                        Context        context = host.getContext();
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
                        IBinder     token = host.getWindowToken();
                        // buttonId doubles as the index into host.buttons.
                        int            choice = selected.buttonId;
                        // Two option lists that differ only in the last flag. labelFor uses both
                        // to name the output key.
                        CharSequence[] mappings = SoftKeyboardSettings.buildKeyOptions(context, false, true);
                        CharSequence[] targets = SoftKeyboardSettings.buildKeyOptions(context, false, false);
                        // If inputKeyCode is 0, the default key code for the button is used. It stays
                        // 0 when there is none.
                        int            inputcode = host.buttons[choice].inputKeyCode;
                        if (inputcode == 0) {
                            int defaultCode = PadButton.toKeyCode(choice);
                            if (defaultCode != 0) inputcode = defaultCode;
                        }
                        String inputstring = KeyClassifier.keyCodeToName(inputcode);
                        // Shows 默认 when outputKeyCode equals the default key code.
                        String outputstring = host.buttons[choice].outputKeyCode == PadButton.toKeyCode(choice) ? "默认"
                                : HardKeyMapper.labelFor(host.buttons[choice].outputKeyCode, mappings, targets, true);
                        // Index 0 gets five rows, 26 gets six and every other button four,
                        // matching how many rows the switch below fills.
                        int itemcount = 4;
                        switch (choice) {
                            case 0: itemcount = 5; break;
                            case 26: itemcount = 6; break;
                        }
                        CharSequence[] items = new CharSequence[itemcount];
                        items[0] = "移除";
                        items[1] = "调整大小";

                        switch (choice) {
                            case 0:
                                items[2] = "旋转";
                                items[3] = "8 Way: " + (host.eightWayOn ? "开" : "关");
                                items[4] = "拖动： " + (host.digitalStickOn ? "开" : "关");
                                break;
                            case 25:
                                items[2] = "重映射轴";
                                items[3] = "使用键（WASD）： " + (host.digitalLeftStickOn ? "开" : "关");
                                break;
                            case 26:
                                items[2] = "重映射轴";
                                items[3] = "使用键（IJKL）： " + (host.digitalRightStickOn ? "开" : "关");
                                items[4] = "视角： " + (host.buttons[choice].kind == 7 ? "开" : "关");
                                items[5] = "边界平移： " + (host.panBounded ? "开" : "关");
                                break;
                            default:
                                items[2] = "输入： "  + inputstring;
                                items[3] = "输出： " + outputstring;
                        }

                        dialog_builder.setTitle(PadButton.buttonLabel(context, choice));
                        dialog_builder.setCancelable(true);
                        dialog_builder.setNegativeButton(android.R.string.cancel, null);
                        // OptionClickListener receives the button index, the context, the token
                        // and the host to act on the picked row.
                        dialog_builder.setItems(items, new OptionClickListener(choice, context, token, host));
                        AlertDialog clickdialog = dialog_builder.create();
                        Window clickwin = clickdialog.getWindow();
                        WindowManager.LayoutParams clickparams = clickwin.getAttributes();
                        clickparams.token = token;
                        clickparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                        clickwin.setAttributes(clickparams);
                        clickwin.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        clickdialog.show();
                    }
                    else {                                                    // 按钮移动时保存位置
                        Context            context = host.getContext();
                        int dw = context.getResources().getDisplayMetrics().widthPixels;
                        int dh = context.getResources().getDisplayMetrics().heightPixels;

                        // Example: scale 2 and host.scale 15 give displayfactor 3.
                        float displayfactor = scale * host.scale / 10.0f;
                        int[] grabloc = new int[2];
                        view.getLocationInWindow(grabloc);
                        // Each coordinate comes from computeCentered with the display size, the
                        // button size, the button edge and its offset. The top edge is first
                        // shifted by host.topOffset and moved up by 2 * displayfactor.
                        int cx = PadButton.computeCentered(dw, selected.bounds.width(),
                                selected.bounds.left, selected.offsetX);
                        int cy = PadButton.computeCentered(dh, selected.bounds.height(),
                                (int)(host.topOffset + selected.bounds.top - 2 * displayfactor),
                                selected.offsetY);
                        // Doubling and then dividing by displayfactor gives the stored value. With
                        // displayfactor 3 and cx 150, rx is 100.
                        int rx = (int)((cx * 2) / displayfactor);
                        int ry = (int)((cy * 2) / displayfactor);
                        // A computed -1 is never stored. It is saved as -2 instead.
                        if (rx == -1) rx = -2;
                        if (ry == -1) ry = -2;
                        // A null key from prefKeyForButton makes saveButtonPosition skip the save.
                        String prefKey = PadButton.prefKeyForButton(selected.buttonId);
                        saveButtonPosition(context, prefKey, rx, ry);
                    }
                    // Cleared after both the tap and the drag branch, so the next gesture starts
                    // with no button.
                    selected = null;
                }
                else {
                    // Reached when the press selected nothing, including a press on a button
                    // without an image and a cancelled gesture.
                    IBinder     token = host.getWindowToken();
                    Context        context = host.getContext();
                    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
                    dialog_builder.setTitle("选择操作");
                    dialog_builder.setCancelable(true);
                    dialog_builder.setNegativeButton(android.R.string.cancel, null);
                    int inputmode = host.inputMode;
                    // In inputMode 2 the style row is left out, so row positions depend on the
                    // mode. MenuClickListener gets inputmode to map them.
                    CharSequence[] items = (inputmode == 2) ? new CharSequence[] { "添加按钮/摇杆", "恢复默认布局", "退出编辑模式"} : new CharSequence[] {"选择手柄风格", "添加按钮/摇杆", "恢复默认布局", "退出编辑模式" };
                    dialog_builder.setItems(items,new MenuClickListener(inputmode, context, token, host));
                    AlertDialog clickdialog = dialog_builder.create();
                    Window clickwin = clickdialog.getWindow();
                    WindowManager.LayoutParams clickparams = clickwin.getAttributes();
                    clickparams.token = token;
                    clickparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    clickwin.setAttributes(clickparams);
                    clickwin.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    clickdialog.show();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Movement under 5 pixels on an axis leaves that axis at its start position.
                    if (Math.abs(dx) < 5) dx = 0;
                    if (Math.abs(dy) < 5) dy = 0;
                    selected.bounds.offsetTo((int)(startLeft + dx), (int)(startTop + dy));
                    selected.updateBounds();
                    view.invalidate();
                }
                break;
        }
    }
}
