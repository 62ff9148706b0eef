package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.Toast;

import com.norbeno.utility.AssetCopier;
import com.norbeno.utility.GamepadController;
import com.norbeno.utility.InputEventHandler;
import com.norbeno.utility.KeyClassifier;
import com.norbeno.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;

public final class GamepadKeyboard implements SharedPreferences.OnSharedPreferenceChangeListener,
		KeyboardView.OnKeyboardActionListener {

	private Context context;
	protected KeyboardView keyboardView = null;
	GamepadController injectService;
	InputEventHandler eventInjector;
	ServiceMessageHandler handler;
	protected AdjustableKeyboard activeLayout;
	protected AdjustableKeyboard qwertyAltLayout;
	protected AdjustableKeyboard activeAltLayout;
	protected AdjustableKeyboard spareLayout;
	protected AdjustableKeyboard gamepadLayout;
	protected AdjustableKeyboard qwertyLayout;
	protected AdjustableKeyboard qwertyShiftLayout;
	private final float pendingScale = -1f;
	protected boolean fixAnrOn = false;
	private boolean swipeUpOn = false;
	private boolean swipeDownOn = false;
	private boolean swipeLeftOn = false;
	protected int backKeyAction = 0;
	private boolean soundOn = false;
	private boolean vibrateOn = false;
	public boolean eightWayOn = true;
	private String keyboardLayoutName = "4Buttons";
	private String alternateLayoutName = "Qwerty";
	public int transparency = 192;
	private boolean qwertyFirstOn = false;
	public boolean miniMapOn = false;
	private boolean modifierPatchOn = false;
	private boolean modifierPatch2On = false;
	private boolean sensorOn = false;
	public boolean hardKeyMappingOn = true;
	public int scale = 10;
	private boolean onliveOn = false;
	private boolean bluezOn = false;
	private boolean an2anOn = false;
	protected boolean motionInputOn = false;
	public boolean readKeyEventOn = false;
	public boolean readMotionEventOn = false;
	public boolean readMouseEventOn = false;
	public boolean topButtonsOn = false;
	public boolean bottomButtonsOn = false;
	public boolean analogOn = true;
	private boolean fixHoldOn = false;
	public boolean digitalStickOn = true;
	public boolean digitalLeftStickOn = false;
	public boolean digitalRightStickOn = false;
	public boolean panBounded = false;
	public int dpadRotate = 0;
	public boolean debugKeysOn = false;
	private boolean warningOn = true;
	public boolean primaryLayoutActive = true;
	public boolean unblockOn = false;
	public PadButton buttons[] = new PadButton[31];
	private Point buttonPoints[] = new Point[31];
	private HashMap buttonKeyMap = new HashMap();
	public HashMap scanCodeKeyMap = new HashMap();
	protected AdjustableKeyboard primaryLayout = null;
	protected AdjustableKeyboard primaryAltLayout = null;
	protected AdjustableKeyboard secondaryLayout = null;
	protected AdjustableKeyboard secondaryAltLayout = null;
	protected int layoutIndex = 1;
	boolean inputActive = false;
	boolean touchscreenOn = false;
	boolean joystickOn = false;
	private boolean keyboardInputOn = false;
	boolean mouseOn = false;
	public boolean layoutEditOn = false;
	public int hardKeyIndex = -1;
	public int lastMappedKey = 0;
	public boolean hotkeyOn = false;
	private int hotspotCorner = 1;
	private boolean alwaysSend = true;
	private boolean customLayoutOn = false;
	private boolean comboOn = true;
	private boolean icadeOn = false;
	private boolean sendRepeatOn = true;
	private boolean keyCodeMappingOn = true;
	private boolean dpadRepeatOn = true;
	private boolean filterDeviceOn = true;
	protected boolean inputEnabled = true;
	protected boolean motionEnabled = true;
	private boolean permissionGranted = false;
	protected boolean paused = false;
	protected boolean suspended = false;
	private boolean reservedOption = false;
	private AudioManager audioManager;
	protected AdjustableKeyboard spareAltLayout;
	protected String currentPackage = "";
	private String packagePrefix = "";
	private RootInputController axisController;
	private BluezConnection bluezConnection;
	private An2AnConnector an2anController;
	KeySequencer macroController;
	private SensorController sensorController;
	protected int inputMode;
	private int keyboardHeight = 0;
	public int topOffset = 0;
	private int deviceId = 0;
	private boolean dpadKeysOn = false;
	public int pendingAxisButton = -1;
	public boolean suppressSpecialKeys = false;
	public float density;
	String appName;
	boolean keyboardShown = false;
	public IBinder windowToken = null;
	protected boolean useWindowToken = false;
	protected boolean reserveTopSpace = true;
	private int lastKeyCode = 0;
	private boolean pendingRepeat = false;
	private boolean timedRepeatOn = true;
	private boolean precisePan = false;
	private int metaState = 0;
	static int panX = 0;
	static int panY = 0;
	private static int prevPanX = 0;
	private static int prevPanY = 0;
	private long lastWarningTime = 0;
	private int keyPressDuration = 100;
	private boolean overlayShown = false;
	private View overlayView = null;
	private final static int KEY_MAPPED = 204;
	private final static int KEY_MAP_FAILED = 205;
	private final static int LOAD_PREF_NOW = 201;
	private final static int LOAD_PREF_DELAYED = 202;
	private final static int SWITCH_LAYOUT = 203;
	private final static int NO_KEY_MAPPED = 206;
	private final static int NOT_READY_WARNING = 207;
	private final static int AUTO_JOYSTICK = 208;
	private final static int FINISH_CURSOR = 209;
	private final static int TOGGLE_KEYBOARD = 210;
	private final static int DELAYED_BUTTONS = 211;
	private final static int PAN_BUTTON = 212;
	private final static int REDRAW = 213;
	private final static int ROOT_WARNING = 214;
	public static int defaultOffset = 26;

	public GamepadKeyboard(Context context) {
		this.context = context;
		inputMode = 1;
		appName = context.getString(R.string.app_name);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		density = sharedPreferences != null ? sharedPreferences.getFloat("pref_key_density", 0f) : 0f;
		if (density <= 0f) {
			// Derived density is the shorter screen side divided by 320. For example, 720x1280
			// gives 2.25. It is cached in preferences so later starts reuse the same value.
			density = 1f
					* Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) / 320;
			// cache the computed density for later starts
			SharedPreferences densityPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (densityPreferences != null) {
				SharedPreferences.Editor editor = densityPreferences.edit();
				if (editor != null) {
					editor.putFloat("pref_key_density", density);
					editor.commit();
				}
			}
		}
	}

	private void releaseAll() {
		cancelAxisRemap(true);
		setSensorActive(false);
		setButtonsVisible(false);
	}

	private int findGamepadDeviceId() {
		int deviceId = 0;
		if (!joystickOn || !injectService.running || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			deviceId = 0;
		else if (this.deviceId == 0) {
			int ids[] = InputDevice.getDeviceIds();
			int i = 0;
			do {
				if (i >= ids.length)
					break;
				// The virtual gamepad is found by its device name. InputDevice ID lookup needs API
				// 9. If no such device is found, the inject service is marked not ready.
				if ("Selfie".equals(InputDevice.getDevice(ids[i]).getName())) {
					deviceId = ids[i];
					break;
				}
				i++;
			} while (true);
			if (deviceId == 0) {
				if (injectService.ready)
					injectService.ready = false;
			} else {
				ids = InputDevice.getDeviceIds();
				i = 0;
				int count = 0;
				do {
					if (i >= ids.length)
						break;
					if ("Selfie".equals(InputDevice.getDevice(ids[i]).getName())) {
						count++;
					}
					i++;
				} while (true);
				if (count > 1) {
					if (injectService.ready)
						injectService.ready = false;
				}
			}
		} else {
			InputDevice inputdevice = InputDevice.getDevice(this.deviceId);
			if (inputdevice == null)
				deviceId = 0;
			else
				deviceId = this.deviceId;
		}
		// The found ID is cached, and a cached ID is dropped once the device disappears.
		this.deviceId = deviceId;
		return deviceId;
	}

	final void updateAxisState() {
		if (axisController != null && axisController.isReady())
			if (motionInputOn
					&& (readMouseEventOn || readMotionEventOn))
				axisController.configure(inputEnabled
						&& !keyboardShown, readMouseEventOn && motionEnabled);
			else
				axisController.configure(false, false);
	}

	/**
	 * A lost connection is reported once and its flag cleared. Any other not-running state
	 * schedules a warning that also checks permission.
	 */
	private boolean ensureInjectService() {
		if (injectService != null && injectService.running)
			return true;
		if (injectService != null && injectService.connectionLost) {
			Toast.makeText(context, appName + ": injectEvent service stopped, please restart " + appName, Toast.LENGTH_LONG)
					.show();
			injectService.connectionLost = false;
		} else
			scheduleWarning(false, true);
		return false;
	}

	private InputConnection currentInputConnection() {
		InputConnection inputconnection;
		if (inputMode == 1)
			inputconnection = ((InputMethodService) context).getCurrentInputConnection();
		else
			inputconnection = null;
		return inputconnection;
	}

	final void releaseAllButtons() {
		// Buttons whose code is -3 only clear their flag, so releasing them does not trigger a
		// layout switch. Sticks are also reset to centre immediately.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].pressed)
				if (buttons[i].outputKeyCode == -3)
					buttons[i].pressed = false;
				else
					setButtonPressed(i, false, false);
			if (!buttons[i].isStick())
				continue;
			setStickValue(i, 0, 0, true, true, false);
			buttons[i].axisX = 0;
			buttons[i].axisY = 0;
		}

	}

	/**
	 * "Qwerty" picks the qwerty layout, and any other non-empty name picks the gamepad layout.
	 * Only "Qwerty" has an alternate layout. A null or empty name gives null.
	 */
	private AdjustableKeyboard pickLayout(String name, boolean alternate) {
		AdjustableKeyboard layout = null;
		if (alternate) {
			if (name != null && name.length() > 0)
				if (name.contentEquals("Qwerty"))
					layout = qwertyAltLayout;
		} else {
			if (name != null && name.length() > 0) {
				if (name.contentEquals("Qwerty"))
					layout = qwertyLayout;
				else
					layout = gamepadLayout;
			}
		}
		return layout;
	}

	private void dispatchKey(int keyCode, boolean down, boolean repeat, boolean fromDevice, int buttonIndex) {
		if (!suppressSpecialKeys) {
			// These special codes act on release only. The press is swallowed so that one tap
			// triggers one action.
			switch (keyCode) {
				case -201:
					if (!down)
						toggleLayoutEdit();
					return;
				case -200:
					if (!down) {
						Context context = this.context;
						// The dialog needs a window token to attach to. Without one, a forced warning
						// is scheduled instead of showing the menu.
						IBinder binder = getWindowToken();
						if (binder == null)
							binder = windowToken;
						if (binder != null) {
							ArrayList list = new ArrayList();
							SoftKeyboardSettings.fillMacroEntries(context, list, true);
							CharSequence[] items = new CharSequence[list.size()];
							for (int i = 0; i < list.size(); i++)
								items[i] = (CharSequence) list.get(i);
							list.clear();
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(context.getString(R.string.app_name));
							builder.setCancelable(true);
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.setItems(items, new ChoiceDialogListener(this));
							AlertDialog dialog = builder.create();
							Window window = dialog.getWindow();
							WindowManager.LayoutParams attributes = window.getAttributes();
							attributes.token = binder;
							// These let the dialog appear over the input-method window without
							// stealing the input connection.
							attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
							window.setAttributes(attributes);
							window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							try {
								dialog.show();
							} catch (Exception e) {
								Toast.makeText(context, appName + ": 运行宏命令出错", Toast.LENGTH_SHORT).show();
							}
							return;
						}
						scheduleWarning(true, false);
					}
					return;
				case -3:
					if (!down)
						requestLayoutSwitch();
					return;
				default:
					break;
			}
		}
		// codes -100..-109 run the macro slots
		if (keyCode <= -100 && keyCode >= -109) {
			if (down) {
				if (!repeat)
					macroController.startMacro(-100 - keyCode);
			} else {
				macroController.stopMacro(-100 - keyCode);
			}
		} else {
			handleKey(keyCode, down, fromDevice, buttonIndex);
		}
	}

	private void loadButtonPref(SharedPreferences sharedpreferences,
			Resources res, String key, int index, int defaultRes, int fallbackKeyCode) {
		// The preference string must parse as an integer, or Integer.valueOf throws. A stored 0
		// means "unset" and falls back to the given key code.
		buttons[index].outputKeyCode = Integer.valueOf(sharedpreferences
				.getString(key, res.getString(defaultRes)));

		if (buttons[index].outputKeyCode == 0) {
			buttons[index].outputKeyCode = fallbackKeyCode;
		}
		buttons[index].inputKeyCode = 0;
	}

	static void setInjectEnabled(GamepadKeyboard keyboard, boolean enabled) {
		keyboard.requestInjectEnabled(enabled);
	}

	private void moveCursor(int index, int dx, int dy) {
		if (keyboardView == null || !keyboardView.isShown()) {
			handler.removeMessages(FINISH_CURSOR);
			panX += dx;
			panY += dy;
			// A zero delta means the stick returned to centre, so the pan is reset immediately.
			// Otherwise, updates are throttled to one every 50 ms.
			if (dx == 0 && dy == 0) {
				updateTouchPad(index, 1);
			} else if (!handler.hasMessages(PAN_BUTTON)) {
				handler.sendMessageDelayed(handler.obtainMessage(PAN_BUTTON, index, 0), 50L);
			}
		}
	}

	private boolean isDpadKey(int keyCode) {
		boolean flag = false;
		if (inputActive && dpadKeysOn)
			switch (keyCode) {
				case KeyEvent.KEYCODE_NUMPAD_2:
				case KeyEvent.KEYCODE_NUMPAD_4:
				case KeyEvent.KEYCODE_NUMPAD_6:
				case KeyEvent.KEYCODE_NUMPAD_8:
					flag = true;
					break;
			}
		return flag;
	}

	private boolean handleComboKey(int keyCode, boolean down, boolean fromDevice) {
		boolean handled = false;
		if (comboOn && isGamepadKeyCode(keyCode)) {
			int index = PadButton.fromKeyCode(keyCode);
			if (index >= 0 && buttons[index].enabled) {
				setButtonPressed(index, down, fromDevice);
				handled = true;
			}
		}
		return handled;
	}

	private int anchorX(int index, int offset) {
		return buttons[index].scaledX(0) + offset;
	}

	private void finishDrag(int index, int x, int y) {
		handler.removeMessages(index);
		if (eventInjector.dragState >= 0
				&& (scaledX(index, x) != eventInjector.lastX || scaledY(index, y) != eventInjector.lastY))
			eventInjector.move(scaledX(index, x), scaledY(index, y), eventInjector.lastX, eventInjector.lastY);
		eventInjector.dragState = -2;
	}

	private static boolean isGamepadKeyCode(int keyCode) {
		boolean flag = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_C:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_Z:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				flag = true;
				break;
		}
		return flag;
	}

	private int anchorY(int index, int offset) {
		return buttons[index].scaledY(0) + topOffset + offset;
	}

	private void setSensorActive(boolean active) {
		if (sensorController != null)
			if (active) {
				if (sensorOn)
					sensorController.start();
			} else {
				sensorController.stop();
			}
	}

	private boolean isDirectKey(int keyCode) {
		return inputActive && joystickOn && isGamepadKeyCode(keyCode);
	}

	private int scaledX(int index, int value) {
		return buttons[index].scaledX(value);
	}

	private void setBluetoothActive(boolean active) {
		if (bluezConnection != null)
			if (active) {
				if (bluezOn)
					bluezConnection.start();
			} else {
				bluezConnection.stop();
			}
	}

	private boolean isTouchKey(int keyCode) {
		boolean flag = false;
		if (inputActive && touchscreenOn) {
			if (isGamepadKeyCode(keyCode)) {
				int index = PadButton.fromKeyCode(keyCode);
				if (index < 0 || !buttons[index].enabled)
					return flag;
			} else {
				switch (keyCode) {
					case KeyEvent.KEYCODE_NUMPAD_1:
					case KeyEvent.KEYCODE_NUMPAD_2:
					case KeyEvent.KEYCODE_NUMPAD_3:
					case KeyEvent.KEYCODE_NUMPAD_4:
					case KeyEvent.KEYCODE_NUMPAD_6:
					case KeyEvent.KEYCODE_NUMPAD_7:
					case KeyEvent.KEYCODE_NUMPAD_8:
					case KeyEvent.KEYCODE_NUMPAD_9:
						break;
					default:
						return flag;
				}
			}
			flag = true;
		}
		return flag;
	}

	private int scaledY(int index, int value) {
		return buttons[index].scaledY(value) + topOffset;
	}

	private void setAn2AnActive(boolean active) {
		if (an2anController != null)
			if (active) {
				if (an2anOn)
					an2anController.connect();
			} else {
				an2anController.disconnect();
			}
	}

	private boolean isRemappedKey(int keyCode) {
		int index = PadButton.fromKeyCode(keyCode);
		return index >= 0 && buttons[index].enabled && buttons[index].outputKeyCode != keyCode;
	}

	private int centerX(int index) {
		return buttons[index].bounds.centerX();
	}

	final void updateTouchPad(int index, int mode) {
		handler.removeMessages(FINISH_CURSOR);
		handler.removeMessages(PAN_BUTTON);
		if (inputActive && touchscreenOn && injectService.running
				&& (keyboardView == null || !keyboardView.isShown())) {
			boolean clipped = false;
			boolean reset = false;
			int originX = anchorX(index, 0);
			int originY = anchorY(index, 0);
			int screenWidth = KeyClassifier.getScreenWidth(context);
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			int minX = -originX + 2;
			int minY = -originY + 2;
			int maxX = screenWidth - originX - 2;
			int maxY = screenHeight - originY - 2;
			if (panBounded) {
				minX = Math.max(minX, scaledX(index, -127) - originX);
				maxX = Math.min(maxX, scaledX(index, 127) - originX);
				minY = Math.max(minY, scaledY(index, -127) - originY);
				maxY = Math.min(maxY, scaledY(index, 127) - originY);
			}
			if (mode == 1) {
				reset = true;
				panX = 0;
				panY = 0;
			}
			// Pan offsets are clipped to stay 2 pixels inside the screen, or within the stick's
			// own ±127 area when panBounded is set.
			if (panX >= maxX || panX <= minX || panY >= maxY || panY <= minY) {
				if (panX > maxX)
					panX = maxX;
				if (panX < minX)
					panX = minX;
				if (panY > maxY)
					panY = maxY;
				if (panY < minY)
					panY = minY;
				clipped = true;
			}
			// A pan starts only after moving more than 10 pixels (Manhattan distance) from rest.
			// After that, any change counts as movement.
			boolean started = prevPanX == 0 && prevPanY == 0 && Math.abs(panX) + Math.abs(panY) > 10;
			boolean moved = (prevPanX != 0 || prevPanY != 0)
					&& Math.abs(panX - prevPanX) + Math.abs(panY - prevPanY) > 0;
			if (started || moved || reset || clipped) {
				int x = panX;
				int y = panY;
				int lastX = prevPanX;
				int lastY = prevPanY;
				if (lastX != x || lastY != y) {
					if (lastX == 0 && lastY == 0) {
						if (precisePan && !panBounded)
							eventInjector.moveTo(anchorX(index, lastX), anchorY(index, lastY),
									anchorX(index, x), anchorY(index, y));
						else
							eventInjector.press(anchorX(index, x), anchorY(index, y));
					} else if (x == 0 && y == 0) {
						eventInjector.release(anchorX(index, lastX), anchorY(index, lastY));
					} else {
						eventInjector.move(anchorX(index, x), anchorY(index, y),
								anchorX(index, lastX), anchorY(index, lastY));
						// On hitting the edge, the touch is released and the pan restarts 100 ms
						// later. With bounded, imprecise panning it re-enters 10 pixels inside the
						// opposite edge, which gives continuous wrap-around panning.
						if (clipped) {
							eventInjector.release(anchorX(index, x), anchorY(index, y));
							panX = 0;
							panY = 0;
							if (!precisePan && panBounded) {
								if (x <= minX)
									panX = maxX - 10;
								else if (x >= maxX)
									panX = minX + 10;
								else
									panX = 0;
								if (y <= minY)
									panY = maxY - 10;
								else if (y >= maxY)
									panY = minY + 10;
								else
									panY = 0;
							}
							handler.sendMessageDelayed(handler.obtainMessage(PAN_BUTTON, index, 0), 100L);
							x = 0;
							y = 0;
						}
					}
					prevPanX = x;
					prevPanY = y;
				}
			}
			// If no pan step is pending, the cursor is finished 500 ms after the last movement.
			if (!reset && !handler.hasMessages(PAN_BUTTON))
				handler.sendEmptyMessageDelayed(FINISH_CURSOR, 500L);
		} else {
			panX = 0;
			panY = 0;
			prevPanX = 0;
			prevPanY = 0;
		}
	}

	private void setMotionActive(boolean active) {
		if (axisController != null)
			if (active) {
				if (motionInputOn)
					axisController.start();
			} else {
				axisController.stop();
			}
	}

	private int centerY(int index) {
		return buttons[index].bounds.centerY() + topOffset;
	}

	private int deltaX(int index, int value) {
		return toCursorStep(scaledX(index, value) - scaledX(index, 0));
	}

	private void setInjectServiceActive(boolean active) {
		handler.removeMessages(AUTO_JOYSTICK);
		if (injectService != null) {
			if (active) {
				if (inputActive) {
					// The inject service is started with 'j' when the joystick is on, 'm' when the
					// mouse is on (the mouse wins), and a space otherwise. A running service is
					// re-checked after 1 s.
					injectService.start(mouseOn ? 'm' : (joystickOn ? 'j' : ' '));
					if (injectService.running)
						handler.sendEmptyMessageDelayed(AUTO_JOYSTICK, 1000L);
				}
			} else {
				injectService.stop();
			}
		}
	}

	private int deltaY(int index, int value) {
		return toCursorStep(scaledY(index, value) - scaledY(index, 0));
	}

	private void startDrag(int index) {
		eventInjector.dragState = -1;
		handler.removeMessages(index);
		handler.sendEmptyMessageDelayed(index, 30L);
	}

	/**
	 * The hotspot is an invisible 48x48 window in the chosen corner (1..4). Any other value leaves
	 * the gravity at its default. The view is inflated once, added once, and updated in place
	 * after that.
	 */
	private void setOverlayVisible(boolean visible) {
		WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowmanager != null)
			if (visible) {
				WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				layoutparams.alpha = 0F;
				layoutparams.y = 0;
				layoutparams.width = 48;
				layoutparams.height = 48;
				switch (hotspotCorner) {
					case 1:
						layoutparams.gravity = Gravity.TOP | Gravity.RIGHT;
						break;

					case 2:
						layoutparams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
						break;

					case 3:
						layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
						break;

					case 4:
						layoutparams.gravity = Gravity.BOTTOM | Gravity.LEFT;
						break;

					default:
						break;
				}
				if (!overlayShown) {
					if (overlayView == null) {
						LayoutInflater layoutinflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						if (layoutinflater != null) {
							overlayView = layoutinflater.inflate(
									R.layout.overlay, null);
							((ImageView) overlayView
									.findViewById(R.id.overlay))
									.setImageResource(R.drawable.icon32);
							overlayView.setOnLongClickListener(new MainLongClickListener(this));
							overlayView.setOnClickListener(new MainClickListener(this));
						}
					}
					windowmanager.addView(overlayView, layoutparams);
					overlayShown = true;
				} else {
					windowmanager.updateViewLayout(overlayView, layoutparams);
				}
			} else if (overlayShown) {
				if (overlayView != null)
					windowmanager.removeView(overlayView);
				overlayShown = false;
			}
	}

	/**
	 * Turns a pixel distance into a small cursor step: at most 16 pixels gives one unit, beyond
	 * that one unit per 16 pixels. For example, 10 gives 1, 40 gives 2 (40 >> 4), and -40 gives
	 * -3, because an arithmetic shift rounds toward negative infinity. Zero stays zero, so no
	 * motion is produced.
	 */
	private static int toCursorStep(int delta) {
		int step;
		if (delta > 0)
			if (delta > 16)
				step = delta >> 4;
			else
				step = 1;
		else if (delta < 0)
			if (delta < -16)
				step = delta >> 4;
			else
				step = -1;
		else
			step = 0;
		return step;
	}

	private void bindKeyCode(int index, int keyCode) {
		// The first binding for a key code wins. This is why the iCade and inputMode 2 bindings
		// placed before the default BUTTON_n bindings take priority, and why user hard-key
		// mappings loaded earlier override all of them.
		if (buttonKeyMap.containsKey(keyCode))
			return;
		buttonKeyMap.put(keyCode, PadButton.toKeyCode(index));
		// inputKeyCode records the first physical key bound to a button and is never overwritten
		// once it is set.
		if (buttons[index].inputKeyCode == 0)
			buttons[index].inputKeyCode = keyCode;
	}

	private void requestInjectEnabled(boolean enabled) {
		if (inputMode == 2) {
			Context context = this.context;
			KeyClassifier.checkNullKeyboard(context);
			String action = enabled ? "com.norbeno.null.REQUEST_ENABLE" : "com.norbeno.null.REQUEST_DISABLE";
			context.sendBroadcast(new Intent(action));
		}
	}

	final void handleButton(int index) {
		if (paused)
			return;
		int x = buttons[index].axisX;
		int y = buttons[index].axisY;
		if (touchscreenOn && !(keyboardView != null && keyboardView.isShown())) {
			if (ensureInjectService()) {
				int lastX = buttons[index].lastX;
				int lastY = buttons[index].lastY;
				if (lastX == x && lastY == y) {
					if (buttons[index].kind == 7) {
						if (timedRepeatOn) {
							handler.removeMessages(index);
							moveCursor(index, deltaX(index, x), deltaY(index, y));
							handler.sendEmptyMessageDelayed(index, 10L);
						} else {
							if (eventInjector.dragState == -1) {
								eventInjector.release(scaledX(index, lastX), scaledY(index, lastY));
								try {
									Thread.sleep(30L);
								} catch (InterruptedException e) {
								}
								eventInjector.dragState = 0;
							}
							if (eventInjector.dragState >= 0) {
								int fromX;
								int fromY;
								// For kind 7 in repeat-drag mode, a stick at or beyond the full
								// radius (127) drags from the opposite side through the centre.
								// Smaller deflections drag from the centre, so edge deflection
								// gives longer swipes.
								if (Math.pow(x, 2.0) + Math.pow(y, 2.0) >= Math.pow(127.0, 2.0)) {
									fromY = -y;
									fromX = -x;
								} else {
									fromY = 0;
									fromX = 0;
								}
								long delay = eventInjector.moveRepeat(scaledX(index, fromX), scaledY(index, fromY),
										scaledX(index, x), scaledY(index, y), true);
								// A negative delay from moveRepeat stops the repeat loop.
								if (delay >= 0L) {
									handler.removeMessages(index);
									handler.sendEmptyMessageDelayed(index, delay);
								}
							}
						}
					}
				} else {
					// The last position decides the gesture. From rest the touch starts, returning
					// to rest ends it, and anything else is a move. Kind 4 only records its peak
					// deflection and performs a single swipe on release, mirrored through the
					// centre.
					update: {
						if (lastX == 0 && lastY == 0) {
							switch (buttons[index].kind) {
								case 4:
									buttons[index].peakX = x;
									buttons[index].peakY = y;
									break update;
								case 7:
									if (timedRepeatOn) {
										handler.removeMessages(index);
										moveCursor(index, deltaX(index, x), deltaY(index, y));
										handler.sendEmptyMessageDelayed(index, 10L);
										break update;
									}
									finishDrag(index, lastX, lastY);
									break;
								default:
									break;
							}
							eventInjector.moveTo(scaledX(index, lastX), scaledY(index, lastY),
									scaledX(index, x), scaledY(index, y));
							if (buttons[index].kind == 7)
								startDrag(index);
						} else if (x == 0 && y == 0) {
							switch (buttons[index].kind) {
								case 4:
									eventInjector.swipe(scaledX(index, -buttons[index].peakX),
											scaledY(index, -buttons[index].peakY),
											scaledX(index, buttons[index].peakX),
											scaledY(index, buttons[index].peakY));
									buttons[index].peakX = 0;
									buttons[index].peakY = 0;
									break;
								case 7:
									if (timedRepeatOn) {
										handler.removeMessages(index);
										moveCursor(index, 0, 0);
										break;
									}
									finishDrag(index, lastX, lastY);
									eventInjector.release(scaledX(index, lastX), scaledY(index, lastY));
									break;
								default:
									eventInjector.move(scaledX(index, x), scaledY(index, y),
											scaledX(index, lastX), scaledY(index, lastY));
									eventInjector.release(scaledX(index, x), scaledY(index, y));
									break;
							}
							if (keyboardView != null)
								keyboardView.postInvalidate();
						} else {
							switch (buttons[index].kind) {
								case 4:
									if (Math.pow(x, 2.0) + Math.pow(y, 2.0)
											> Math.pow(buttons[index].peakX, 2.0) + Math.pow(buttons[index].peakY, 2.0)) {
										buttons[index].peakX = x;
										buttons[index].peakY = y;
									}
									break update;
								case 7:
									if (timedRepeatOn) {
										handler.removeMessages(index);
										moveCursor(index, deltaX(index, x), deltaY(index, y));
										handler.sendEmptyMessageDelayed(index, 10L);
										break update;
									}
									finishDrag(index, lastX, lastY);
									break;
								default:
									break;
							}
							eventInjector.move(scaledX(index, x), scaledY(index, y),
									scaledX(index, lastX), scaledY(index, lastY));
							if (buttons[index].kind == 7)
								startDrag(index);
						}
					}
					buttons[index].lastX = x;
					buttons[index].lastY = y;
				}
			}
		} else if (joystickOn) {
			if (ensureInjectService()) {
				if (index == 25)
					eventInjector.sendJoystick(1, x, y);
				else if (index == 26)
					eventInjector.sendJoystick(2, x, y);
			}
		} else if (index == 25) {
			setButtonPressed(23, x <= -20, false);
			setButtonPressed(24, x >= 20, false);
			setButtonPressed(21, y <= -20, false);
			setButtonPressed(22, y >= 20, false);
		} else if (index == 26) {
			setButtonPressed(29, x <= -20, false);
			setButtonPressed(30, x >= 20, false);
			setButtonPressed(27, y <= -20, false);
			setButtonPressed(28, y >= 20, false);
		}
	}

	static void scheduleDelayedButtons(GamepadKeyboard keyboard) {
		keyboard.handler.removeMessages(DELAYED_BUTTONS);
		keyboard.handler.sendEmptyMessageDelayed(DELAYED_BUTTONS, 10L);
	}

	static void resetPanX() {
		panX = 0;
	}

	static void resetPanY() {
		panY = 0;
	}

	private void updateButtonViews() {
		for (int i = 0; i < buttons.length; i++)
			if (buttons[i].hasImage)
				buttons[i].requestRefresh();

	}

	private void enableAllSources() {
		setSensorActive(true);
		setBluetoothActive(true);
		setAn2AnActive(true);
		setMotionActive(true);
		setInjectServiceActive(true);
	}

	public final KeyboardView createKeyboardView(Keyboard keyboard) {
		// The previous view's off-screen bitmap is recycled before a new view is inflated. Without
		// a keyboard argument, the full gamepad layout is created and used.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			if (keyboardView != null && ((LatinKeyboardView) keyboardView).bufferBitmap != null) {
				((LatinKeyboardView) keyboardView).bufferBitmap.recycle();
				((LatinKeyboardView) keyboardView).bufferBitmap = null;
				((LatinKeyboardView) keyboardView).bufferCanvas = null;
			}
			keyboardView = (KeyboardView) layoutInflater.inflate(R.layout.input,
					null);
			if (keyboardView != null) {
				((LatinKeyboardView) keyboardView).setController(this);
				keyboardView.setOnKeyboardActionListener(this);
				if (keyboard != null) {
					keyboardView.setKeyboard(keyboard);
				} else {
					gamepadLayout = new AdjustableKeyboard(context, R.xml.full_gamepad);
					if (gamepadLayout != null)
						keyboardView.setKeyboard(gamepadLayout);
				}
			}
		}
		return keyboardView;
	}

	public final void init() {
		Context context = this.context;
		// Keeps the first two dotted segments plus a trailing dot. For example,
		// "com.norbeno.Selfie" gives "com.norbeno.". This needs a package name with at least two
		// segments.
		String parts[] = context.getPackageName().split("\\.");
		packagePrefix = parts[0] + "." + parts[1] + ".";

		for (int i = 0; i < buttonPoints.length; i++)
			buttonPoints[i] = new Point();

		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new PadButton(context, i);
			buttons[i].pressed = false;
		}

		buttons[3].outputKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		buttons[4].outputKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		buttons[1].outputKeyCode = KeyEvent.KEYCODE_DPAD_UP;
		buttons[2].outputKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
		buttons[5].outputKeyCode = 0;
		buttons[7].outputKeyCode = 0;
		buttons[6].outputKeyCode = 0;
		buttons[8].outputKeyCode = 0;
		buttons[9].outputKeyCode = KeyEvent.KEYCODE_A;
		buttons[10].outputKeyCode = KeyEvent.KEYCODE_B;
		buttons[11].outputKeyCode = KeyEvent.KEYCODE_C;
		buttons[12].outputKeyCode = KeyEvent.KEYCODE_X;
		buttons[13].outputKeyCode = KeyEvent.KEYCODE_Y;
		buttons[14].outputKeyCode = KeyEvent.KEYCODE_Z;
		buttons[15].outputKeyCode = KeyEvent.KEYCODE_TAB;
		buttons[16].outputKeyCode = KeyEvent.KEYCODE_DEL;
		buttons[19].outputKeyCode = KeyEvent.KEYCODE_ESCAPE;
		buttons[20].outputKeyCode = KeyEvent.KEYCODE_DPAD_CENTER;
		buttons[17].outputKeyCode = KeyEvent.KEYCODE_ENTER;
		buttons[18].outputKeyCode = KeyEvent.KEYCODE_SPACE;
		buttons[21].outputKeyCode = 0;
		buttons[22].outputKeyCode = 0;
		buttons[23].outputKeyCode = 0;
		buttons[24].outputKeyCode = 0;
		buttons[25].outputKeyCode = 0;
		buttons[26].outputKeyCode = 0;
		// The keyboard area is 200 dp tall (400 px at density 2), and topOffset starts just above
		// it.
		keyboardHeight = (int) (200F * context.getResources().getDisplayMetrics().density);
		topOffset = ((context.getResources().getDisplayMetrics().heightPixels - keyboardHeight));
		PreferenceManager.setDefaultValues(context, R.layout.prefs, false);

		sensorController = new SensorController(this);
		macroController = new KeySequencer(this);
		bluezConnection = new BluezConnection(this);
		an2anController = new An2AnConnector(this);
		AssetCopier.copyAsset(context, "joystick.kl", "Selfie.kl", false, true);
		AssetCopier.copyAsset(context, "injectEvent16.jar", "injectEvent.jar", false, true);
		AssetCopier.copyAsset(context, "libuinputserver.so", "libuinputserver.so", false, true);
		AssetCopier.copyAsset(context, "readevent", "readevent", true, true);

		injectService = new GamepadController(context, appName, context.getPackageName() + ".INJECT", "Selfie");

		eventInjector = new InputEventHandler(context, injectService);

		axisController = new RootInputController(this, appName);
		handler = new ServiceMessageHandler(this, context);
		requestInjectEnabled(inputEnabled);
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		if (sharedpreferences != null)
			sharedpreferences.registerOnSharedPreferenceChangeListener(this);
	}

	public final void setPendingAxis(int axisIndex) {
		if (axisController != null) {
			pendingAxisButton = axisIndex;
			axisController.refresh();
		}
	}

	/**
	 * unit scales all sizes: with scale 10 and density 2, unit is 2 and a standard button is 100
	 * px. The screen counts as narrow below 7 of those buttons, which is 700 px here.
	 */
	public final void layoutButtons(int deviceWidth, float density) {
		// Buttons are released first, so no key stays held while bounds and sizes change.
		releaseAllButtons();
		float unit = scale * density / 10;
		boolean narrow;
		if (deviceWidth < 7 * (50 * unit))
			narrow = true;
		else
			narrow = false;
		buttons[1].padLeft = 1;
		buttons[1].padTop = 1;
		buttons[2].padLeft = 1;
		buttons[2].padTop = 3;
		buttons[3].padLeft = 0;
		buttons[3].padTop = 2;
		buttons[4].padLeft = 2;
		buttons[4].padTop = 2;
		buttons[17].padLeft = 3;
		buttons[17].padTop = 2;
		buttons[18].padLeft = 3;
		buttons[18].padTop = 3;
		if (keyboardLayoutName.contentEquals("2Buttons")) {
			buttons[9].padLeft = 6;
			buttons[9].padTop = 1;
			buttons[10].padLeft = 4;
			buttons[10].padTop = 3;
		} else if (keyboardLayoutName.contentEquals("4Buttons")) {
			buttons[9].padLeft = 6;
			buttons[9].padTop = 2;
			buttons[10].padLeft = 5;
			buttons[10].padTop = 3;
			buttons[12].padLeft = 5;
			buttons[12].padTop = 1;
			buttons[13].padLeft = 4;
			buttons[13].padTop = 2;
		} else if (keyboardLayoutName.contentEquals("6Buttons")
				|| keyboardLayoutName.contentEquals("8Buttons")
				|| keyboardLayoutName.contentEquals("10Buttons")) {
			buttons[9].padLeft = 6;
			buttons[9].padTop = 3;
			buttons[10].padLeft = 5;
			buttons[10].padTop = 3;
			buttons[11].padLeft = 4;
			buttons[11].padTop = 3;
			buttons[12].padLeft = 6;
			buttons[12].padTop = 1;
			buttons[13].padLeft = 5;
			buttons[13].padTop = 1;
			buttons[14].padLeft = 4;
			buttons[14].padTop = 1;
			buttons[15].padLeft = 0;
			buttons[15].padTop = 0;
			buttons[16].padLeft = 6;
			buttons[16].padTop = 0;
			buttons[19].padLeft = 1;
			buttons[19].padTop = 0;
			buttons[20].padLeft = 5;
			buttons[20].padTop = 0;
		} else if (keyboardLayoutName.contentEquals("6ButtonsPanel")) {
			buttons[9].padLeft = 0;
			buttons[9].padTop = 0;
			buttons[10].padLeft = 1;
			buttons[10].padTop = 0;
			buttons[11].padLeft = 2;
			buttons[11].padTop = 0;
			buttons[12].padLeft = 4;
			buttons[12].padTop = 0;
			buttons[13].padLeft = 5;
			buttons[13].padTop = 0;
			buttons[14].padLeft = 6;
			buttons[14].padTop = 0;
		}
		KeyEventSender.applyLayoutPreset(keyboardLayoutName, buttonPoints);
		if (customLayoutOn)
			SoftKeyboardSettings.loadPointsFromPrefs(context, buttonPoints);
		for (int i = 0; i < buttonPoints.length; i++)
			buttons[i].setOffsets(buttonPoints[i].x, buttonPoints[i].y);

		if (!buttons[0].enabled) {
			buttons[1].enabled = false;
			buttons[2].enabled = false;
			buttons[3].enabled = false;
			buttons[4].enabled = false;
			buttons[5].enabled = false;
			buttons[6].enabled = false;
			buttons[7].enabled = false;
			buttons[8].enabled = false;
		}
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int width = (int) (50 * unit);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].scale = 10;
			if (customLayoutOn && sharedpreferences != null) {
				// The D-pad parts 1..8 always share the scale of the D-pad base, button 0.
				if (i > 0 && i <= 8) {
					buttons[i].scale = buttons[0].scale;
				} else {
					int buttonScale = buttons[i].scale;
					String key = PadButton.prefKeyForButton(i);
					if (key != null) {
						key = key + "_scale";
						String scaleValue = sharedpreferences.getString(key, "");
						buttonScale = SoftKeyboardSettings.parseIntOr(scaleValue, buttonScale);
					}
					buttons[i].scale = buttonScale;
				}
			}
			// incWidth is 4 units scaled by the D-pad scale. For example, with unit 2 and scale 10
			// it is 8, so up/down become 84x108 and left/right become 108x84 from a 100 px button.
			int incWidth = (int) (4 * unit * (buttons[0].scale) / 10);
			int buttonWidth = buttons[i].scale * width / 10;
			switch (i) {
				default:
					buttons[i].setSize(buttonWidth, buttonWidth);
					if (keyboardLayoutName.contentEquals("2Buttons")
							&& (i == 9 || i == 10))
						buttons[i].setSize((int) (1.5 * buttonWidth),
								(int) (1.5 * buttonWidth));
					break;

				case 0:
					buttons[i].setSize(3 * buttonWidth, 3 * buttonWidth);
					break;

				case 1:
				case 2:
					buttons[i].setSize(buttonWidth - 2 * incWidth, buttonWidth
							+ incWidth);
					break;

				case 3:
				case 4:
					buttons[i].setSize(buttonWidth + incWidth, buttonWidth - 2
							* incWidth);
					break;

				case 5:
				case 6:
				case 7:
				case 8:
					buttons[i].setSize(buttonWidth + incWidth, buttonWidth
							+ incWidth);
					break;

				case 15:
				case 16:
				case 19:
				case 20:
					buttons[i].setSize(2 * buttonWidth, buttonWidth);
					break;

				case 17:
				case 18:
					if (narrow)
						buttons[i].setSize(buttonWidth / 2, buttonWidth / 2);
					else
						buttons[i].setSize(buttonWidth, buttonWidth);
					break;

				case 25:
				case 26:
					buttons[i].setSize(3 * buttonWidth, 3 * buttonWidth);
					break;
			}
		}

		// The narrow-screen moves apply only when the offsets are still at their defaults, so a
		// custom placement is never overridden.
		if (narrow && buttons[17].offsetX == 0 && buttons[17].offsetY == -200
				&& buttons[18].offsetX == 0 && buttons[18].offsetY == -200) {
			buttons[17].setOffsets(0, -175);
			buttons[18].setOffsets(0, -125);
		}
		if (narrow && buttons[25].offsetX == 340 && buttons[25].offsetY == -450
				&& buttons[26].offsetX == -340 && buttons[26].offsetY == -450)
			if (keyboardLayoutName.contentEquals("10Buttons")) {
				buttons[25].setOffsets(170, -650);
				buttons[26].setOffsets(-170, -650);
			} else if (keyboardLayoutName.contentEquals("8Buttons")) {
				buttons[25].setOffsets(170, -550);
				buttons[26].setOffsets(-170, -550);
			} else {
				buttons[25].setOffsets(170, -450);
				buttons[26].setOffsets(-170, -450);
			}
		int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		for (int j = 0; j < buttons.length; j++)
			buttons[j].placeAt(deviceWidth, heightPixels, unit);
		// Outside edit mode, topOffset becomes the top of the highest visible enabled button, at
		// least 50 px when top space is reserved. All bounds are then shifted up by it, plus 2 dp.
		if (!layoutEditOn) {
			topOffset = heightPixels;
			for (int k = 0; k < buttons.length; k++)
				if (buttons[k].hasImage && buttons[k].enabled
						&& buttons[k].bounds.top < topOffset)
					topOffset = buttons[k].bounds.top;

			if (reserveTopSpace)
				topOffset = Math.max(topOffset, 50);
		} else if (inputMode == 2)
			topOffset = 0;
		else if (reserveTopSpace)
			topOffset = 50;
		else
			topOffset = 0;
		for (int l = 0; l < buttons.length; l++)
			buttons[l].bounds.offset(0,
					(int) (2F * density) - (topOffset));

		// The eight D-pad parts are positioned relative to button 0 in a 3x3 grid (0, 108 and 192
		// units). This must come after button 0 has been placed and shifted.
		buttons[5].moveFrom(buttons[0], 0, 0, unit);
		buttons[1].moveFrom(buttons[0], 108, 0, unit);
		buttons[7].moveFrom(buttons[0], 192, 0, unit);
		buttons[3].moveFrom(buttons[0], 0, 108, unit);
		buttons[4].moveFrom(buttons[0], 192, 108, unit);
		buttons[6].moveFrom(buttons[0], 0, 192, unit);
		buttons[2].moveFrom(buttons[0], 108, 192, unit);
		buttons[8].moveFrom(buttons[0], 192, 192, unit);
		updateKeyboardPosition();
		if (unblockOn)
			updateButtonViews();
		for (int m = 0; m < buttons.length; m++)
			buttons[m].updateBounds();

	}

	public final void onDpadAxis(int axis, int value) {
		if (analogOn && inputEnabled) {
			int stick = -1;
			switch (axis) {
				case 0:
				case 2:
					if (axis == 0)
						stick = 25;
					if (axis == 2)
						stick = 26;
					if (stick >= 0)
						setStickValue(stick, value, 0, true, false, true);
					break;

				case 1:
				case 3:
					if (axis == 1)
						stick = 25;
					if (axis == 3)
						stick = 26;
					if (stick >= 0)
						setStickValue(stick, 0, value, false, true, true);
					break;

				default:
					break;
			}
		}
	}

	public final void onCursorMove(int index, int dx, int dy) {
		if (!paused && inputEnabled && motionEnabled)
			moveCursor(index, dx, dy);
	}

	public final void setStickValue(int index, int x, int y, boolean setX,
			boolean setY, boolean delayed) {
		// Disabled buttons ignore stick input entirely.
		if (!buttons[index].enabled)
			return;
		int newX;
		if (!setX)
			newX = buttons[index].axisX;
		else
			newX = x;
		int newY;
		if (!setY)
			newY = buttons[index].axisY;
		else
			newY = y;
		// Clamps each axis to the signed-byte range -128..127, then treats anything within 20 of
		// centre as zero. For example, 200 becomes 127 and 15 becomes 0, so small jitter never
		// produces a change or a redraw.
		newX = Math.max(Math.min(newX, 127), -128);
		newY = Math.max(Math.min(newY, 127), -128);
		if (Math.abs(newX) < 20)
			newX = 0;
		if (Math.abs(newY) < 20)
			newY = 0;
		// Work is done only when the stored value actually changes. A delayed update posts a
		// message whose "what" is the button index, and is not posted again while one is still
		// pending, so a burst of axis events collapses into one handleButton call after 50 ms.
		if (buttons[index].axisX != newX || buttons[index].axisY != newY) {
			buttons[index].axisX = newX;
			buttons[index].axisY = newY;
			if (delayed) {
				if (!handler.hasMessages(index))
					handler.sendEmptyMessageDelayed(index, 50L);
			} else {
				handleButton(index);
			}
			if (keyboardView != null)
				keyboardView.postInvalidate();
			buttons[index].invalidate();
		}
	}

	public final void sendKey(int keyCode, int scanCode, boolean down, boolean repeat,
			boolean hold, boolean fromDevice) {
		// With the hold fix on, a held key is not forwarded directly. Each event cancels the
		// pending message whose "what" is the negated key code, and a release re-posts it 100 ms
		// later, so a release followed quickly by a press cancels that release.
		if (fixHoldOn && hold && keyCode != 0) {
			handler.removeMessages(-keyCode);
			if (!down)
				handler.sendEmptyMessageDelayed(-keyCode, 100L);
			return;
		}
		// iCade devices send one letter on press and a different letter on release. The press
		// letter is rewritten to the code used by the release side of the same button, and the
		// release letters are dropped (set to 0), so each physical button yields one key code
		// through its own down and up events.
		if (icadeOn) {
			// iCade letters: one letter on press, another on release
			if (down) {
				switch (keyCode) {
					case 29:
						keyCode = 45;
						break;

					case 31:
					case 33:
					case 34:
					case 35:
					case 41:
					case 42:
					case 44:
					case 45:
					case 46:
					case 48:
					case 50:
					case 54:
						keyCode = 0;
						break;

					case 32:
						keyCode = 31;
						break;

					case 36:
						keyCode = 46;
						break;

					case 37:
						keyCode = 41;
						break;

					case 38:
						keyCode = 42;
						break;

					case 39:
						keyCode = 44;
						break;

					case 40:
						keyCode = 50;
						break;

					case 43:
						keyCode = 35;
						break;

					case 49:
						keyCode = 34;
						break;

					case 51:
						keyCode = 33;
						break;

					case 52:
						keyCode = 54;
						break;

					case 53:
						keyCode = 48;
						break;

					default:
						break;
				}
			} else {
				switch (keyCode) {
					case 29:
					case 32:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 43:
					case 49:
					case 51:
					case 52:
					case 53:
						keyCode = 0;
						break;

					default:
						break;
				}
			}
			// A dropped iCade letter ends processing here, before mapping or dispatch.
			if (keyCode == 0)
				return;
		}
		// While a hard key is being learned, every press is stored as the mapping for hardKeyIndex
		// instead of being dispatched. A message 100 ms later reports the result:
		// KEY_MAPPED after a save, KEY_MAP_FAILED after a failure.
		if (hardKeyIndex >= 0) {
			if (down) {
				handler.removeMessages(KEY_MAPPED);
				handler.removeMessages(KEY_MAP_FAILED);
				lastMappedKey = keyCode;
				Context context = this.context;
				boolean saved = HardKeyMapper.saveMapping(context, keyCode, scanCode, hardKeyIndex);
				if (saved)
					KeyClassifier.putBooleanPreference(context,
							"pref_key_hardkey_mapping_on", true);
				if (saved)
					handler.sendEmptyMessageDelayed(KEY_MAPPED, 100L);
				else
					handler.sendEmptyMessageDelayed(KEY_MAP_FAILED, 100L);
			}
			return;
		}
		if (!inputEnabled)
			return;
		if (hardKeyMappingOn) {
			// Physical key codes are replaced by their mapped target before any handling, so the
			// stick and button logic below sees the target code.
			Integer targetKey = (Integer) buttonKeyMap.get(keyCode);
			if (targetKey != null)
				keyCode = targetKey.intValue();
		}
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_D:
			case KeyEvent.KEYCODE_S:
			case KeyEvent.KEYCODE_W:
				if (digitalLeftStickOn && buttons != null
						&& buttons[25].enabled) {
					// Digital left-stick keys drive stick 25 to full deflection on press and back
					// to centre on release. Only the axis the key belongs to is changed, so two
					// keys on different axes combine into a diagonal.
					if (keyCode == KeyEvent.KEYCODE_W)
						setStickValue(25, 0, down ? -128 : 0, false, true, true);
					if (keyCode == KeyEvent.KEYCODE_S)
						setStickValue(25, 0, down ? 128 : 0, false, true, true);
					if (keyCode == KeyEvent.KEYCODE_A)
						setStickValue(25, down ? -128 : 0, 0, true, false, true);
					if (keyCode == KeyEvent.KEYCODE_D)
						setStickValue(25, down ? 128 : 0, 0, true, false, true);
					handled = true;
				}
				break;

			case KeyEvent.KEYCODE_I:
			case KeyEvent.KEYCODE_J:
			case KeyEvent.KEYCODE_K:
			case KeyEvent.KEYCODE_L:
				if (digitalRightStickOn && buttons != null
						&& buttons[26].enabled) {
					if (keyCode == KeyEvent.KEYCODE_I)
						setStickValue(26, 0, down ? -128 : 0, false, true, true);
					if (keyCode == KeyEvent.KEYCODE_K)
						setStickValue(26, 0, down ? 128 : 0, false, true, true);
					if (keyCode == KeyEvent.KEYCODE_J)
						setStickValue(26, down ? -128 : 0, 0, true, false, true);
					if (keyCode == KeyEvent.KEYCODE_L)
						setStickValue(26, down ? 128 : 0, 0, true, false, true);
					handled = true;
				}
				break;

			default:
				break;
		}
		if (!handled)
			if (!handleComboKey(keyCode, down, fromDevice))
				dispatchKey(keyCode, down, repeat, fromDevice, -1);
	}

	public final void setButtonPressed(int index, boolean pressed, boolean fromDevice) {
		if (buttons[index].pressed != pressed) {
			dispatchKey(buttons[index].outputKeyCode,
					pressed, false, fromDevice, index);
			buttons[index].pressed = pressed;
			if (keyboardView == null)
				return;
			if (layoutEditOn)
				keyboardView.postInvalidate();
			else if (miniMapOn)
				keyboardView.postInvalidate(
						keyboardView.getWidth() / 2 - 24, 0, keyboardView
								.getWidth() / 2 + 24, 30);
		}
	}

	public final void handleKey(int keyCode, boolean down, boolean fromDevice, int stickIndex) {
		// Keys are sent only on the primary layout unless alwaysSend is set. The haptic feedback
		// and click sound on press still apply even when paused.
		if ((primaryLayoutActive || alwaysSend) && keyCode != 0) {
			if (!paused) {
				dispatch: {
					// Back always goes through the input connection with the alternate meta
					// state, never through injection.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						sendKeyEvent(keyCode, down, false, 0, true);
					} else if (isDpadKey(keyCode)) {
						if (down && ensureInjectService()) {
							float dx;
							float dy;
							switch (keyCode) {
								case KeyEvent.KEYCODE_NUMPAD_2:
									dx = 0.0F;
									dy = 1.0F;
									break;

								case KeyEvent.KEYCODE_NUMPAD_4:
									dx = -1F;
									dy = 0.0F;
									break;

								case KeyEvent.KEYCODE_NUMPAD_6:
									dx = 1.0F;
									dy = 0.0F;
									break;

								case KeyEvent.KEYCODE_NUMPAD_8:
									dx = 0.0F;
									dy = -1F;
									break;

								default:
									dx = 0.0F;
									dy = 0.0F;
									break;
							}
							// Each D-pad press is sent as two identical trackball steps.
							eventInjector.sendTrackball(dx, dy);
							eventInjector.sendTrackball(dx, dy);
						}
					} else {
						if (isTouchKey(keyCode)) {
							boolean allowed;
							if (inputMode == 1) {
								EditorInfo editorInfo = ((InputMethodService) context)
										.getCurrentInputEditorInfo();
								// Touch keys are blocked while a text field is being edited,
								// except in a field whose privateImeOptions is "gk_test".
								allowed = KeyClassifier.isEditingOwnPackage((InputMethodService) context) && (editorInfo == null
										|| !"gk_test".equals(editorInfo.privateImeOptions)) ? false : true;
							} else {
								allowed = true;
							}
							if (allowed && (keyboardView == null || !keyboardView.isShown())) {
								if (ensureInjectService()) {
									if (down) {
										switch (keyCode) {
											case 145:
											case 146:
											case 147:
											case 148:
											case 150:
											case 151:
											case 152:
											case 153:
												break;

											default: {
												int buttonIndex = PadButton.fromKeyCode(keyCode);
												if (buttonIndex >= 0 && buttons[buttonIndex].enabled
														&& !buttons[buttonIndex].pressed) {
													boolean fromCenter = false;
													switch (buttonIndex) {
														case 1:
														case 2:
														case 3:
														case 4:
															// A D-pad press with no other direction held slides
															// from the D-pad centre to that direction, so games
															// see a drag instead of a new tap.
															if (digitalStickOn && !buttons[1].pressed && !buttons[2].pressed
																	&& !buttons[3].pressed && !buttons[4].pressed)
																fromCenter = true;
															break;
														default:
															break;
													}
													buttons[buttonIndex].pressed = true;
													int otherIndex = -1;
													boolean diagonal;
													int diagonalIndex;
													// With eight-way input, pressing a second orthogonal
													// direction moves the existing touch to the diagonal
													// between them. On release, the touch moves back to
													// the remaining direction.
													if (eightWayOn) {
														switch (buttonIndex) {
															case 1:
															case 2:
																if (buttons[3].pressed) {
																	diagonal = true;
																	otherIndex = 3;
																	diagonalIndex = buttonIndex == 1 ? 5 : 6;
																	break;
																}
																if (buttons[4].pressed) {
																	diagonal = true;
																	otherIndex = 4;
																	diagonalIndex = buttonIndex == 1 ? 7 : 8;
																	break;
																}
																diagonal = false;
																diagonalIndex = -1;
																break;
															case 3:
															case 4:
																if (buttons[1].pressed) {
																	diagonal = true;
																	otherIndex = 1;
																	diagonalIndex = buttonIndex == 3 ? 5 : 7;
																	break;
																}
																if (buttons[2].pressed) {
																	diagonal = true;
																	otherIndex = 2;
																	diagonalIndex = buttonIndex == 3 ? 6 : 8;
																	break;
																}
																diagonal = false;
																diagonalIndex = -1;
																break;
															default:
																diagonal = false;
																diagonalIndex = -1;
																break;
														}
													} else {
														diagonal = false;
														diagonalIndex = -1;
													}
													if (diagonal) {
														buttons[diagonalIndex].pressed = true;
														eventInjector.move(centerX(diagonalIndex), centerY(diagonalIndex),
																centerX(otherIndex), centerY(otherIndex));
													} else if (fromCenter) {
														eventInjector.moveTo(centerX(0), centerY(0),
																centerX(buttonIndex), centerY(buttonIndex));
													} else {
														eventInjector.press(centerX(buttonIndex), centerY(buttonIndex));
													}
												}
												break;
											}
										}
									} else {
										switch (keyCode) {
											case 145:
											case 146:
											case 147:
											case 148:
											case 150:
											case 151:
											case 152:
											case 153:
												// Stick-swipe keys default to the right stick (26)
												// when no button index is given. Each one swipes
												// across the full stick range in its direction, on
												// release only.
												if (stickIndex < 0)
													stickIndex = 26;
												if (inputActive && touchscreenOn && injectService.running
														&& (keyboardView == null || !keyboardView.isShown())) {
													int startY = 0;
													int endY = 0;
													int startX;
													int endX;
													switch (keyCode) {
														case 145:
															startY = 128;
															endY = -128;
															startX = -128;
															endX = 128;
															break;

														case 146:
															startY = -128;
															endY = 128;
															startX = 0;
															endX = 0;
															break;

														case 147:
															startY = 128;
															endY = -128;
															startX = 128;
															endX = -128;
															break;

														case 148:
															startX = 128;
															endX = -128;
															break;

														case 150:
															startX = -128;
															endX = 128;
															break;

														case 151:
															startY = -128;
															endY = 128;
															startX = -128;
															endX = 128;
															break;

														case 152:
															startY = 128;
															endY = -128;
															startX = 0;
															endX = 0;
															break;

														case 153:
															startY = -128;
															endY = 128;
															startX = 128;
															endX = -128;
															break;

														default:
															startX = 0;
															endX = 0;
															break;
													}
													int fromX = scaledX(stickIndex, startX);
													int fromY = scaledY(stickIndex, startY);
													int toX = scaledX(stickIndex, endX);
													int toY = scaledY(stickIndex, endY);
													eventInjector.swipe(fromX, fromY, toX, toY);
												}
												break;

											default: {
												int buttonIndex = PadButton.fromKeyCode(keyCode);
												if (buttonIndex >= 0 && buttons[buttonIndex].enabled
														&& buttons[buttonIndex].pressed) {
													int diagonalIndex = -1;
													boolean diagonal;
													int partnerIndex;
													if (eightWayOn) {
														switch (buttonIndex) {
															case 1:
																if (buttons[5].pressed) {
																	diagonal = true;
																	diagonalIndex = 5;
																	partnerIndex = 3;
																	break;
																}
																if (buttons[7].pressed) {
																	diagonal = true;
																	diagonalIndex = 7;
																	partnerIndex = 4;
																	break;
																}
																diagonal = false;
																partnerIndex = -1;
																break;
															case 2:
																if (buttons[6].pressed) {
																	diagonal = true;
																	diagonalIndex = 6;
																	partnerIndex = 3;
																	break;
																}
																if (buttons[8].pressed) {
																	diagonal = true;
																	diagonalIndex = 8;
																	partnerIndex = 4;
																	break;
																}
																diagonal = false;
																partnerIndex = -1;
																break;
															case 3:
																if (buttons[5].pressed) {
																	diagonal = true;
																	diagonalIndex = 5;
																	partnerIndex = 1;
																	break;
																}
																if (buttons[6].pressed) {
																	diagonal = true;
																	diagonalIndex = 6;
																	partnerIndex = 2;
																	break;
																}
																diagonal = false;
																partnerIndex = -1;
																break;
															case 4:
																if (buttons[7].pressed) {
																	diagonal = true;
																	diagonalIndex = 7;
																	partnerIndex = 1;
																	break;
																}
																if (buttons[8].pressed) {
																	diagonal = true;
																	diagonalIndex = 8;
																	partnerIndex = 2;
																	break;
																}
																diagonal = false;
																partnerIndex = -1;
																break;
															default:
																diagonal = false;
																partnerIndex = -1;
																break;
														}
													} else {
														diagonal = false;
														partnerIndex = -1;
													}
													if (diagonal) {
														buttons[diagonalIndex].pressed = false;
														eventInjector.move(centerX(partnerIndex), centerY(partnerIndex),
																centerX(diagonalIndex), centerY(diagonalIndex));
													} else {
														eventInjector.release(centerX(buttonIndex), centerY(buttonIndex));
													}
													buttons[buttonIndex].pressed = false;
												}
												break;
											}
										}
									}
								}
								break dispatch;
							}
						}
						if (isDirectKey(keyCode)) {
							if (ensureInjectService()) {
								switch (keyCode) {
									case KeyEvent.KEYCODE_DPAD_UP:
										if (dpadRepeatOn && !fromDevice)
											eventInjector.sendJoystick(6, 0, down ? -128 : 0);
										break;

									case KeyEvent.KEYCODE_DPAD_DOWN:
										if (dpadRepeatOn && !fromDevice)
											eventInjector.sendJoystick(6, 0, down ? 127 : 0);
										break;

									case KeyEvent.KEYCODE_DPAD_LEFT:
										if (dpadRepeatOn && !fromDevice)
											eventInjector.sendJoystick(5, down ? -128 : 0, 0);
										break;

									case KeyEvent.KEYCODE_DPAD_RIGHT:
										if (dpadRepeatOn && !fromDevice)
											eventInjector.sendJoystick(5, down ? 127 : 0, 0);
										break;

									case KeyEvent.KEYCODE_BUTTON_L2:
										// L2 and R2 drive full-range trigger axes: 127 on press
										// and -128 on release.
										eventInjector.sendJoystick(3, down ? 127 : -128, 0);
										break;

									case KeyEvent.KEYCODE_BUTTON_R2:
										eventInjector.sendJoystick(4, 0, down ? 127 : -128);
										break;

									default:
										break;
								}
								if (keyCodeMappingOn) {
									// Android key codes to Linux input button codes
									int buttonCode;
									switch (keyCode) {
										case KeyEvent.KEYCODE_DPAD_UP:
											buttonCode = 103;
											break;

										case KeyEvent.KEYCODE_DPAD_DOWN:
											buttonCode = 108;
											break;

										case KeyEvent.KEYCODE_DPAD_LEFT:
											buttonCode = 105;
											break;

										case KeyEvent.KEYCODE_DPAD_RIGHT:
											buttonCode = 106;
											break;

										default:
											buttonCode = 0;
											switch (keyCode) {
												case KeyEvent.KEYCODE_DPAD_UP:
													buttonCode = 103;
													break;

												case KeyEvent.KEYCODE_DPAD_DOWN:
													buttonCode = 108;
													break;

												case KeyEvent.KEYCODE_DPAD_LEFT:
													buttonCode = 105;
													break;

												case KeyEvent.KEYCODE_DPAD_RIGHT:
													buttonCode = 106;
													break;

												case KeyEvent.KEYCODE_BUTTON_A:
												case KeyEvent.KEYCODE_BUTTON_1:
													buttonCode = 304;
													break;

												case KeyEvent.KEYCODE_BUTTON_B:
												case KeyEvent.KEYCODE_BUTTON_2:
													buttonCode = 305;
													break;

												case KeyEvent.KEYCODE_BUTTON_C:
												case KeyEvent.KEYCODE_BUTTON_3:
													buttonCode = 306;
													break;

												case KeyEvent.KEYCODE_BUTTON_X:
												case KeyEvent.KEYCODE_BUTTON_4:
													buttonCode = 307;
													break;

												case KeyEvent.KEYCODE_BUTTON_Y:
												case KeyEvent.KEYCODE_BUTTON_5:
													buttonCode = 308;
													break;

												case KeyEvent.KEYCODE_BUTTON_Z:
												case KeyEvent.KEYCODE_BUTTON_6:
													buttonCode = 309;
													break;

												case KeyEvent.KEYCODE_BUTTON_L1:
												case KeyEvent.KEYCODE_BUTTON_7:
													buttonCode = 310;
													break;

												case KeyEvent.KEYCODE_BUTTON_R1:
												case KeyEvent.KEYCODE_BUTTON_8:
													buttonCode = 311;
													break;

												case KeyEvent.KEYCODE_BUTTON_L2:
												case KeyEvent.KEYCODE_BUTTON_9:
													buttonCode = 312;
													break;

												case KeyEvent.KEYCODE_BUTTON_R2:
												case KeyEvent.KEYCODE_BUTTON_10:
													buttonCode = 313;
													break;

												case KeyEvent.KEYCODE_BUTTON_THUMBL:
												case KeyEvent.KEYCODE_BUTTON_11:
													buttonCode = 317;
													break;

												case KeyEvent.KEYCODE_BUTTON_THUMBR:
												case KeyEvent.KEYCODE_BUTTON_12:
													buttonCode = 318;
													break;

												case KeyEvent.KEYCODE_BUTTON_START:
												case KeyEvent.KEYCODE_BUTTON_13:
													buttonCode = 315;
													break;

												case KeyEvent.KEYCODE_BUTTON_SELECT:
												case KeyEvent.KEYCODE_BUTTON_14:
													buttonCode = 314;
													break;

												default:
													break;
											}
											break;
									}
									// Keys with no Linux button code send nothing.
									if (buttonCode != 0)
										eventInjector.sendButton(buttonCode, down);
								} else {
									sendKeyEvent(keyCode, down, true, findGamepadDeviceId(), false);
								}
							}
						} else {
							boolean onliveKey = false;
							if (onliveOn)
								switch (keyCode) {
									case KeyEvent.KEYCODE_DPAD_UP:
									case KeyEvent.KEYCODE_DPAD_DOWN:
									case KeyEvent.KEYCODE_DPAD_LEFT:
									case KeyEvent.KEYCODE_DPAD_RIGHT:
									case KeyEvent.KEYCODE_BUTTON_A:
									case KeyEvent.KEYCODE_BUTTON_B:
									case KeyEvent.KEYCODE_BUTTON_X:
									case KeyEvent.KEYCODE_BUTTON_Y:
									case KeyEvent.KEYCODE_BUTTON_L1:
									case KeyEvent.KEYCODE_BUTTON_R1:
									case KeyEvent.KEYCODE_BUTTON_THUMBL:
									case KeyEvent.KEYCODE_BUTTON_THUMBR:
									case KeyEvent.KEYCODE_BUTTON_START:
									case KeyEvent.KEYCODE_BUTTON_SELECT:
									case KeyEvent.KEYCODE_BUTTON_MODE:
									case KeyEvent.KEYCODE_FUNCTION:
										onliveKey = true;
										break;

									default:
										break;
								}
							// OnLive keys go out with device ID -1 through the input connection;
							// all other keys go without a device.
							if (onliveKey)
								sendKeyEvent(keyCode, down, true, -1, false);
							else
								sendKeyEvent(keyCode, down, false, 0, false);
						}
					}
				}
				// With the first modifier patch on, left Shift or left Alt also sends key code 68
				// in the same direction.
				if (modifierPatchOn
						&& (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_LEFT))
					sendKeyEvent(68, down, false, 0, false);
				if (!down && modifierPatch2On) {
					InputConnection inputconnection = currentInputConnection();
					if (inputconnection != null)
						if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)
							inputconnection.clearMetaKeyStates(KeyEvent.META_SHIFT_MASK);
						else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT)
							inputconnection.clearMetaKeyStates(KeyEvent.META_ALT_MASK);
				}
			}
			if (down) {
				if (keyboardView != null && vibrateOn)
					keyboardView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				if (soundOn) {
					if (audioManager == null)
						audioManager = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null)
						audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, -1F);
				}
			}
		}
	}

	protected final void sendKeyEvent(int keyCode, boolean down, boolean withDevice, int deviceId,
			boolean altMeta) {
		InputConnection inputconnection = currentInputConnection();
		long now = SystemClock.uptimeMillis();
		if (inputconnection != null)
			if (withDevice)
				if (down) {
					inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0),
							KeyEvent.FLAG_SOFT_KEYBOARD));
				} else {
					// The up event's down time is backdated by keyPressDuration, so the receiver
					// sees a press of that length rather than one of zero duration.
					inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now - keyPressDuration,
							now, KeyEvent.ACTION_UP, keyCode, 0, 0, deviceId, 0), KeyEvent.FLAG_SOFT_KEYBOARD));
				}
			else if (altMeta) {
				if (down) {
					inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0,
							KeyEvent.META_ALT_ON), KeyEvent.FLAG_SOFT_KEYBOARD));
				} else {
					inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now - keyPressDuration,
							now, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_ALT_ON), KeyEvent.FLAG_SOFT_KEYBOARD));
				}
			} else if (isKeyboardInjecting())
				eventInjector.sendKey(keyCode, down);
			else if (down) {
				// Tracks modifier state across events: left Ctrl sets
				// META_CTRL_ON|META_CTRL_LEFT_ON, left Shift sets
				// META_SHIFT_ON|META_SHIFT_LEFT_ON, and left Alt sets
				// META_ALT_ON|META_ALT_LEFT_ON. Later key events then carry the held modifier.
				if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT)
					metaState = metaState | KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
				if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)
					metaState = metaState | KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
				if (keyCode == KeyEvent.KEYCODE_ALT_LEFT)
					metaState = metaState | KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
				inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState),
						KeyEvent.FLAG_SOFT_KEYBOARD));
			} else {
				// Release clears exactly the bits set on press. If these masks and the press
				// masks drift apart, a modifier stays stuck on.
				if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT)
					metaState &= ~(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
				if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)
					metaState &= ~(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
				if (keyCode == KeyEvent.KEYCODE_ALT_LEFT)
					metaState &= ~(KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
				inputconnection.sendKeyEvent(KeyEvent.changeFlags(new KeyEvent(now - keyPressDuration, now,
						KeyEvent.ACTION_UP, keyCode, 0, metaState), KeyEvent.FLAG_SOFT_KEYBOARD));
			}
	}

	public final void loadPreferences(String key) {
		SharedPreferences sharedpreferences;
		if (!SoftKeyboardSettings.isProfileSettingKey(key))
			return;
		Context context = this.context;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedpreferences == null)
			return;
		Resources res = context.getResources();
		unblockOn = sharedpreferences.getBoolean("pref_key_unblock_on",
				res.getBoolean(R.bool.pref_default_unblock_on));
		scale = ((Integer.valueOf(sharedpreferences.getString("pref_key_scale",
				res.getString(R.string.pref_default_scale))).intValue()));
		customLayoutOn = sharedpreferences.getBoolean("pref_key_layout_custom_on",
				res.getBoolean(R.bool.pref_default_layout_custom_on));
		topButtonsOn = true;
		bottomButtonsOn = true;
		eightWayOn = sharedpreferences.getBoolean("pref_key_8way_on",
				res.getBoolean(R.bool.pref_default_8way_on));
		dpadRotate = ((Integer.valueOf(sharedpreferences.getString("pref_key_dpad_rotate",
				res.getString(R.string.pref_default_dpad_rotate))).intValue()));
		transparency = ((Integer.valueOf(sharedpreferences.getString("pref_key_transparency",
				res.getString(R.string.pref_default_transparency))).intValue()));
		layoutEditOn = sharedpreferences.getBoolean("pref_key_layout_edit_on",
				res.getBoolean(R.bool.pref_default_layout_edit_on));
		if (inputMode == 2)
			layoutEditOn = true;
		if (layoutEditOn) {
			unblockOn = false;
			setButtonsVisible(false);
			customLayoutOn = true;
		}
		if (key == null || key.contentEquals("pref_key_keyboard_layout")) {
			keyboardLayoutName = sharedpreferences.getString("pref_key_keyboard_layout",
					res.getString(R.string.pref_default_keyboard_layout));
			loadLayouts();
		}
		// While buttons are force-released, special codes (-201, -200, -3) must not toggle edit
		// mode, open the macro dialog or switch layouts. suppressSpecialKeys makes dispatchKey skip
		// them.
		suppressSpecialKeys = true;
		for (int i = 0; i < buttons.length; i++) {
			// Every button is disabled first, then only those belonging to the chosen layout are
			// re-enabled below. The D-pad and sticks are enabled for every layout except
			// "6ButtonsPanel".
			buttons[i].setEnabled(false);
			if (buttons[i].pressed && keyboardView != null)
				setButtonPressed(i, false, false);
		}

		suppressSpecialKeys = false;
		if (!keyboardLayoutName.contentEquals("6ButtonsPanel")) {
			buttons[0].setEnabled(true);
			buttons[3].setEnabled(true);
			buttons[4].setEnabled(true);
			buttons[1].setEnabled(true);
			buttons[2].setEnabled(true);
			if (eightWayOn) {
				buttons[5].setEnabled(true);
				buttons[7].setEnabled(true);
				buttons[6].setEnabled(true);
				buttons[8].setEnabled(true);
			}
			if (topButtonsOn) {
				buttons[17].setEnabled(true);
				buttons[18].setEnabled(true);
			}
			if (bottomButtonsOn) {
				buttons[25].setEnabled(true);
				buttons[26].setEnabled(true);
			}
		}
		if (keyboardLayoutName.contentEquals("2Buttons")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
		} else if (keyboardLayoutName.contentEquals("4Buttons")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
			buttons[12].setEnabled(true);
			buttons[13].setEnabled(true);
		} else if (keyboardLayoutName.contentEquals("6Buttons")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
			buttons[11].setEnabled(true);
			buttons[12].setEnabled(true);
			buttons[13].setEnabled(true);
			buttons[14].setEnabled(true);
		} else if (keyboardLayoutName.contentEquals("8Buttons")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
			buttons[11].setEnabled(true);
			buttons[12].setEnabled(true);
			buttons[13].setEnabled(true);
			buttons[14].setEnabled(true);
			buttons[15].setEnabled(true);
			buttons[16].setEnabled(true);
		} else if (keyboardLayoutName.contentEquals("10Buttons")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
			buttons[11].setEnabled(true);
			buttons[12].setEnabled(true);
			buttons[13].setEnabled(true);
			buttons[14].setEnabled(true);
			buttons[15].setEnabled(true);
			buttons[16].setEnabled(true);
			buttons[19].setEnabled(true);
			buttons[20].setEnabled(true);
		} else if (keyboardLayoutName.contentEquals("6ButtonsPanel")) {
			buttons[9].setEnabled(true);
			buttons[10].setEnabled(true);
			buttons[11].setEnabled(true);
			buttons[12].setEnabled(true);
			buttons[13].setEnabled(true);
			buttons[14].setEnabled(true);
		}
		if (inputMode == 1 && keyboardView != null
				&& keyboardView.getKeyboard() != null)
			keyboardView.setKeyboard(keyboardView.getKeyboard());
		soundOn = sharedpreferences.getBoolean("pref_key_sound_on",
				res.getBoolean(R.bool.pref_default_sound_on));
		vibrateOn = sharedpreferences.getBoolean("pref_key_vibrate_on",
				res.getBoolean(R.bool.pref_default_vibrate_on));
		modifierPatchOn = sharedpreferences.getBoolean("pref_key_modifier_patch_on",
				res.getBoolean(R.bool.pref_default_modifier_patch_on));
		modifierPatch2On = sharedpreferences.getBoolean("pref_key_modifier_patch2_on",
				res.getBoolean(R.bool.pref_default_modifier_patch2_on));
		fixHoldOn = sharedpreferences.getBoolean("pref_key_fix_hold_on",
				res.getBoolean(R.bool.pref_default_fix_hold_on));
		fixAnrOn = sharedpreferences.getBoolean("pref_key_fix_anr_on",
				res.getBoolean(R.bool.pref_default_fix_anr_on));
		swipeUpOn = sharedpreferences.getBoolean("pref_key_swipe_up_on",
				res.getBoolean(R.bool.pref_default_swipe_up_on));
		swipeDownOn = sharedpreferences.getBoolean("pref_key_swipe_down_on",
				res.getBoolean(R.bool.pref_default_swipe_down_on));
		swipeLeftOn = sharedpreferences.getBoolean("pref_key_swipe_left_on",
				res.getBoolean(R.bool.pref_default_swipe_left_on));
		miniMapOn = sharedpreferences.getBoolean("pref_key_mini_map_on",
				res.getBoolean(R.bool.pref_default_mini_map_on));
		hotkeyOn = sharedpreferences.getBoolean("pref_key_hotkey_on",
				res.getBoolean(R.bool.pref_default_hotkey_on));
		hotspotCorner = ((Integer.valueOf(sharedpreferences.getString("pref_key_hotspot_corner",
				res.getString(R.string.pref_default_hotspot_corner))).intValue()));
		warningOn = sharedpreferences.getBoolean("pref_key_warning_message_on",
				res.getBoolean(R.bool.pref_default_warning_message_on));
		boolean wasQwertyFirst = qwertyFirstOn;
		qwertyFirstOn = sharedpreferences.getBoolean("pref_key_qwerty_first_on",
				res.getBoolean(R.bool.pref_default_qwerty_first_on));
		// Switches layouts only when the qwerty-first option actually changed and the current
		// index disagrees with it.
		if (activeLayout != null && qwertyFirstOn != wasQwertyFirst
				&& (qwertyFirstOn && layoutIndex == 1 || !qwertyFirstOn && layoutIndex == 2))
			requestLayoutSwitch();
		onliveOn = sharedpreferences.getBoolean("pref_key_onlive_on",
				res.getBoolean(R.bool.pref_default_onlive_on));
		backKeyAction = Integer.valueOf(sharedpreferences.getString("pref_key_backkey_action",
				res.getString(R.string.pref_default_backkey_action))).intValue();
		icadeOn = sharedpreferences.getBoolean("pref_key_icade_on",
				res.getBoolean(R.bool.pref_default_icade_on));
		sensorOn = sharedpreferences.getBoolean("pref_key_sensor_on",
				res.getBoolean(R.bool.pref_default_sensor_on));
		if (!sensorOn)
			setSensorActive(false);
		boolean wasBluezOn = bluezOn;
		bluezOn = sharedpreferences.getBoolean("pref_key_bluez_on",
				res.getBoolean(R.bool.pref_default_bluez_on));
		if (bluezOn) {
			if (!wasBluezOn)
				setBluetoothActive(true);
		} else {
			setBluetoothActive(false);
		}
		boolean wasAn2anOn = an2anOn;
		an2anOn = sharedpreferences.getBoolean("pref_key_an2an_on",
				res.getBoolean(R.bool.pref_default_an2an_on));
		if (an2anOn) {
			if (!wasAn2anOn)
				setAn2AnActive(true);
		} else {
			setAn2AnActive(false);
		}
		readKeyEventOn = sharedpreferences.getBoolean("pref_key_read_key_event_on",
				res.getBoolean(R.bool.pref_default_read_key_event_on));
		readMotionEventOn = sharedpreferences.getBoolean("pref_key_read_motion_event_on",
				res.getBoolean(R.bool.pref_default_read_motion_event_on));
		readMouseEventOn = sharedpreferences.getBoolean("pref_key_read_mouse_event_on",
				res.getBoolean(R.bool.pref_default_read_mouse_event_on));
		touchscreenOn = sharedpreferences.getBoolean("pref_key_touchscreen_on",
				res.getBoolean(R.bool.pref_default_touchscreen_on));
		if (inputMode == 2) {
			readKeyEventOn = true;
			readMotionEventOn = true;
			touchscreenOn = true;
		}
		if (!touchscreenOn)
			readMouseEventOn = false;
		boolean wasMotionInputOn = motionInputOn;
		motionInputOn = readKeyEventOn || readMotionEventOn || readMouseEventOn;
		if (motionInputOn) {
			if (!wasMotionInputOn)
				setMotionActive(true);
		} else {
			setMotionActive(false);
		}
		analogOn = sharedpreferences.getBoolean("pref_key_analog_on",
				res.getBoolean(R.bool.pref_default_analog_on));
		boolean wasInputActive = inputActive;
		keyboardInputOn = sharedpreferences.getBoolean("pref_key_keyboard_on",
				res.getBoolean(R.bool.pref_default_keyboard_on));
		boolean wasJoystickOn = joystickOn;
		joystickOn = sharedpreferences.getBoolean("pref_key_joystick_on",
				res.getBoolean(R.bool.pref_default_joystick_on));
		boolean wasMouseOn = mouseOn;
		mouseOn = sharedpreferences.getBoolean("pref_key_mouse_on",
				res.getBoolean(R.bool.pref_default_mouse_on));
		// The mouse device is forced off regardless of the stored preference.
		mouseOn = false;
		// Without uinput support, neither the virtual joystick nor the mouse can exist.
		if (!KeyClassifier.isUinputAvailable()) {
			joystickOn = false;
			mouseOn = false;
		}
		// Virtual devices are created or removed only on transitions, and only while the inject
		// service is running.
		if (injectService != null && injectService.running) {
			if (!wasJoystickOn && joystickOn) {
				Toast.makeText(context, appName + ": creating joystick device", Toast.LENGTH_LONG)
						.show();
				eventInjector.setJoystick(true, "Selfie");
			}
			if (wasJoystickOn && !joystickOn) {
				Toast.makeText(context, appName + ": removing joystick device", Toast.LENGTH_LONG)
						.show();
				eventInjector.setJoystick(false, "Selfie");
			}
			if (!wasMouseOn && mouseOn) {
				Toast.makeText(context, appName + ": creating mouse device", Toast.LENGTH_LONG)
						.show();
				eventInjector.setMouse(true, "norbeno_mouse");
			}
			if (wasMouseOn && !mouseOn) {
				Toast.makeText(context, appName + ": removing mouse device", Toast.LENGTH_LONG)
						.show();
				eventInjector.setMouse(false, "norbeno_mouse");
			}
		}
		// The inject service is started only when input first becomes active and stopped when
		// nothing needs it. A reload with no change leaves it alone.
		inputActive = touchscreenOn || dpadKeysOn || joystickOn || keyboardInputOn
				|| mouseOn;
		if (inputActive) {
			if (!wasInputActive)
				setInjectServiceActive(true);
		} else {
			setInjectServiceActive(false);
		}
		digitalStickOn = sharedpreferences.getBoolean("pref_key_digital_stick_on",
				res.getBoolean(R.bool.pref_default_digital_stick_on));
		digitalLeftStickOn = sharedpreferences.getBoolean("pref_key_digital_left_stick_on",
				res.getBoolean(R.bool.pref_default_digital_left_stick_on));
		digitalRightStickOn = sharedpreferences.getBoolean("pref_key_digital_right_stick_on",
				res.getBoolean(R.bool.pref_default_digital_right_stick_on));
		panBounded = sharedpreferences.getBoolean("pref_key_pan_bounded_on",
				res.getBoolean(R.bool.pref_default_pan_bounded_on));
		// Right-stick repeat on makes stick 26 kind 7 (cursor/drag behaviour in handleButton);
		// otherwise it is kind 3.
		buttons[26].kind = sharedpreferences.getBoolean("pref_key_right_stick_repeat_on",
				res.getBoolean(R.bool.pref_default_right_stick_repeat_on)) ? 7
				: 3;

		loadButtonPref(sharedpreferences, res, "pref_key_button_up", 1, R.string.pref_default_button_up, KeyEvent.KEYCODE_DPAD_UP);
		loadButtonPref(sharedpreferences, res, "pref_key_button_down", 2, R.string.pref_default_button_down, KeyEvent.KEYCODE_DPAD_DOWN);
		loadButtonPref(sharedpreferences, res, "pref_key_button_left", 3, R.string.pref_default_button_left, KeyEvent.KEYCODE_DPAD_LEFT);
		loadButtonPref(sharedpreferences, res, "pref_key_button_right", 4, R.string.pref_default_button_right, KeyEvent.KEYCODE_DPAD_RIGHT);
		loadButtonPref(sharedpreferences, res, "pref_key_button_up_left", 5, R.string.pref_default_button_up_left, 0);
		loadButtonPref(sharedpreferences, res, "pref_key_button_up_right", 7, R.string.pref_default_button_up_right, 0);
		loadButtonPref(sharedpreferences, res, "pref_key_button_down_left", 6, R.string.pref_default_button_down_left, 0);
		loadButtonPref(sharedpreferences, res, "pref_key_button_down_right", 8, R.string.pref_default_button_down_right, 0);
		loadButtonPref(sharedpreferences, res, "pref_key_button_a", 9, R.string.pref_default_button_a, KeyEvent.KEYCODE_BUTTON_A);
		loadButtonPref(sharedpreferences, res, "pref_key_button_b", 10, R.string.pref_default_button_b, KeyEvent.KEYCODE_BUTTON_B);
		loadButtonPref(sharedpreferences, res, "pref_key_button_c", 11, R.string.pref_default_button_c, KeyEvent.KEYCODE_BUTTON_C);
		loadButtonPref(sharedpreferences, res, "pref_key_button_x", 12, R.string.pref_default_button_x, KeyEvent.KEYCODE_BUTTON_X);
		loadButtonPref(sharedpreferences, res, "pref_key_button_y", 13, R.string.pref_default_button_y, KeyEvent.KEYCODE_BUTTON_Y);
		loadButtonPref(sharedpreferences, res, "pref_key_button_z", 14, R.string.pref_default_button_z, KeyEvent.KEYCODE_BUTTON_Z);
		loadButtonPref(sharedpreferences, res, "pref_key_button_lb", 15, R.string.pref_default_button_lb, KeyEvent.KEYCODE_BUTTON_L1);
		loadButtonPref(sharedpreferences, res, "pref_key_button_rb", 16, R.string.pref_default_button_rb, KeyEvent.KEYCODE_BUTTON_R1);
		loadButtonPref(sharedpreferences, res, "pref_key_button_l2", 19, R.string.pref_default_button_l2, KeyEvent.KEYCODE_BUTTON_L2);
		loadButtonPref(sharedpreferences, res, "pref_key_button_r2", 20, R.string.pref_default_button_r2, KeyEvent.KEYCODE_BUTTON_R2);
		loadButtonPref(sharedpreferences, res, "pref_key_button_start", 17, R.string.pref_default_button_start, KeyEvent.KEYCODE_BUTTON_START);
		loadButtonPref(sharedpreferences, res, "pref_key_button_select", 18, R.string.pref_default_button_select, KeyEvent.KEYCODE_BUTTON_SELECT);
		// The tilt buttons default to whatever the D-pad buttons ended up with. This relies on
		// buttons 1..4 being loaded on the lines above.
		loadButtonPref(sharedpreferences, res, "pref_key_button_tilt_up", 21, R.string.pref_default_button_tilt_up, buttons[1].outputKeyCode);
		loadButtonPref(sharedpreferences, res, "pref_key_button_tilt_down", 22, R.string.pref_default_button_tilt_down, buttons[2].outputKeyCode);
		loadButtonPref(sharedpreferences, res, "pref_key_button_tilt_left", 23, R.string.pref_default_button_tilt_left, buttons[3].outputKeyCode);
		loadButtonPref(sharedpreferences, res, "pref_key_button_tilt_right", 24, R.string.pref_default_button_tilt_right, buttons[4].outputKeyCode);
		loadButtonPref(sharedpreferences, res, "pref_key_button_right_stick_up", 27, R.string.pref_default_button_right_stick_up, KeyEvent.KEYCODE_I);
		loadButtonPref(sharedpreferences, res, "pref_key_button_right_stick_down", 28, R.string.pref_default_button_right_stick_down, KeyEvent.KEYCODE_K);
		loadButtonPref(sharedpreferences, res, "pref_key_button_right_stick_left", 29, R.string.pref_default_button_right_stick_left, KeyEvent.KEYCODE_J);
		loadButtonPref(sharedpreferences, res, "pref_key_button_right_stick_right", 30, R.string.pref_default_button_right_stick_right, KeyEvent.KEYCODE_L);

		hardKeyMappingOn = sharedpreferences.getBoolean("pref_key_hardkey_mapping_on",
				res.getBoolean(R.bool.pref_default_hardkey_mapping_on));
		// Both maps are rebuilt from scratch on every reload. Stale mappings from a previous
		// configuration must not survive.
		buttonKeyMap.clear();
		scanCodeKeyMap.clear();
		if (hardKeyMappingOn) {
			for (int j = 1; j <= 30; j++) {
				String mapping = HardKeyMapper.getMapping(context, "pref_key_hardkey_" + j);
				int hardKey = HardKeyMapper.parseHardKey(mapping);
				int scanCode = HardKeyMapper.parseScanCode(mapping);
				int targetKey = HardKeyMapper.parseTargetKey(mapping);
				if (hardKey != 0 && targetKey != 0) {
					buttonKeyMap.put(hardKey, targetKey);
					if (scanCode != 0)
						scanCodeKeyMap.put(scanCode, hardKey);
					int buttonIndex = PadButton.fromKeyCode(targetKey);
					if (buttonIndex >= 0 && buttons[buttonIndex].inputKeyCode == 0)
						buttons[buttonIndex].inputKeyCode = hardKey;
				}
			}
		}
		for (int i = 1; i <= 10; i++) {
			String macro = sharedpreferences.getString("pref_key_macro_" + i,
					res.getString(R.string.pref_default_macro));
			KeySequencer sequencer = macroController;
			int slot = i - 1;
			// Ten macro slots are loaded from keys numbered 1..10 into slots 0..9. A slot in text
			// form (ButtonMapping.isTextMacro) is turned into one step per character.
			sequencer.slots[slot].parse(macro);
			if (ButtonMapping.isTextMacro(macro))
				sequencer.slots[slot].buildFromText();
		}

		// Forced on after the user mappings are loaded, so the built-in bindings below always take
		// effect in sendKey, whatever the preference says.
		hardKeyMappingOn = true;
		if (icadeOn) {
			bindKeyCode(1, KeyEvent.KEYCODE_E);
			bindKeyCode(2, KeyEvent.KEYCODE_Z);
			bindKeyCode(3, KeyEvent.KEYCODE_Q);
			bindKeyCode(4, KeyEvent.KEYCODE_C);
			bindKeyCode(9, KeyEvent.KEYCODE_T);
			bindKeyCode(10, KeyEvent.KEYCODE_F);
			bindKeyCode(11, KeyEvent.KEYCODE_M);
			bindKeyCode(12, KeyEvent.KEYCODE_R);
			bindKeyCode(13, KeyEvent.KEYCODE_N);
			bindKeyCode(14, KeyEvent.KEYCODE_P);
			bindKeyCode(18, KeyEvent.KEYCODE_V);
			bindKeyCode(17, KeyEvent.KEYCODE_G);
		}
		if (inputMode == 2) {
			// 游戏键转换
			bindKeyCode(9, KeyEvent.KEYCODE_1);
			bindKeyCode(10, KeyEvent.KEYCODE_2);
			bindKeyCode(11, KeyEvent.KEYCODE_MINUS);
			bindKeyCode(12, KeyEvent.KEYCODE_3);
			bindKeyCode(13, KeyEvent.KEYCODE_4);
			bindKeyCode(14, KeyEvent.KEYCODE_EQUALS);
			bindKeyCode(15, KeyEvent.KEYCODE_5);
			bindKeyCode(16, KeyEvent.KEYCODE_6);
			bindKeyCode(19, KeyEvent.KEYCODE_7);
			bindKeyCode(20, KeyEvent.KEYCODE_8);
			bindKeyCode(18, KeyEvent.KEYCODE_9);
			bindKeyCode(17, KeyEvent.KEYCODE_0);
		}
		bindKeyCode(9, KeyEvent.KEYCODE_BUTTON_1);
		bindKeyCode(10, KeyEvent.KEYCODE_BUTTON_2);
		bindKeyCode(11, KeyEvent.KEYCODE_BUTTON_11);
		bindKeyCode(12, KeyEvent.KEYCODE_BUTTON_3);
		bindKeyCode(13, KeyEvent.KEYCODE_BUTTON_4);
		bindKeyCode(14, KeyEvent.KEYCODE_BUTTON_12);
		bindKeyCode(15, KeyEvent.KEYCODE_BUTTON_5);
		bindKeyCode(16, KeyEvent.KEYCODE_BUTTON_6);
		bindKeyCode(19, KeyEvent.KEYCODE_BUTTON_7);
		bindKeyCode(20, KeyEvent.KEYCODE_BUTTON_8);
		bindKeyCode(18, KeyEvent.KEYCODE_BUTTON_9);
		bindKeyCode(17, KeyEvent.KEYCODE_BUTTON_10);
		// Default entries for Linux BTN_LEFT, BTN_RIGHT and BTN_MIDDLE scan codes, added only when
		// the user has not mapped those scan codes.
		if (!scanCodeKeyMap.containsKey(272))
			scanCodeKeyMap.put(272, KeyEvent.KEYCODE_BUTTON_A);
		if (!scanCodeKeyMap.containsKey(274))
			scanCodeKeyMap.put(274, KeyEvent.KEYCODE_BUTTON_START);
		if (!scanCodeKeyMap.containsKey(273))
			scanCodeKeyMap.put(273, KeyEvent.KEYCODE_BUTTON_B);
		layoutButtons(KeyClassifier.getScreenWidth(context), density);
		updateAxisState();
		if (keyboardView != null)
			keyboardView.postInvalidate();
		// Corner 0 removes the hotspot.
		setOverlayVisible(hotspotCorner != 0);

	}

	public final void setButtonsVisible(boolean visible) {
		if (visible) {
			if (unblockOn && getWindowToken() != null) {
				for (int j = 0; j < buttons.length; j++) {
					if (buttons[j].hasImage)
						buttons[j].showPopup(this, true);
				}
			}
		} else {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].hasImage)
					buttons[i].showPopup(this, false);
			}
		}
	}

	/**
	 * Warnings are rate-limited to one per 10 s unless forced. The permission result is cached
	 * once granted, so the check stops after the first success.
	 */
	protected final void scheduleWarning(boolean force, boolean checkPermission) {
		if (warningOn || force) {
			long now = System.currentTimeMillis();
			if (force || now - lastWarningTime > 10000L) {
				boolean missingPermission;
				if (checkPermission) {
					if (!permissionGranted)
						permissionGranted = PermissionChecker.isRootAvailable();
					missingPermission = !permissionGranted;
				} else {
					missingPermission = false;
				}
				if (missingPermission) {
					handler.sendEmptyMessageDelayed(ROOT_WARNING, 100L);
				} else {
					handler.sendEmptyMessageDelayed(NOT_READY_WARNING, 100L);
				}
				lastWarningTime = now;
			}
		}
	}

	protected final boolean handleKeyEvent(int keyCode, KeyEvent keyevent,
			boolean down) {
		boolean result;
		// A key held long enough to repeat more than once is swallowed here. Repeats of the last
		// forwarded key are also swallowed further down, so only the initial press reaches
		// sendKey.
		if (down && keyevent.getRepeatCount() > 1 && keyCode == lastKeyCode) {
			result = true;
		} else {
			boolean fallbackDpad;
			if (filterDeviceOn) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
						&& (keyevent.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							fallbackDpad = true;
							break;
						default:
							fallbackDpad = false;
							break;
					}
				} else {
					fallbackDpad = false;
				}
				// Events coming from the virtual gamepad device itself are returned unhandled, so
				// injected joystick keys are not fed back into the mapping.
				if (keyevent.getDeviceId() != 0 && keyevent.getDeviceId() == findGamepadDeviceId() && !fallbackDpad)
					return false;
			} else {
				fallbackDpad = false;
			}
			if (down && keyevent.getRepeatCount() != 0 && keyCode == lastKeyCode) {
				result = true;
			} else {
				lastKeyCode = 0;
				if (isGamepadActive() && axisController.handlesKey(keyCode)) {
					result = !keyboardInputOn;
				} else {
					if (hardKeyIndex < 0) {
						boolean handled;
						if (!isDpadKey(keyCode) && !isDirectKey(keyCode) && !isTouchKey(keyCode)) {
							boolean stickKey;
							switch (keyCode) {
								case KeyEvent.KEYCODE_A:
								case KeyEvent.KEYCODE_D:
								case KeyEvent.KEYCODE_S:
								case KeyEvent.KEYCODE_W:
									stickKey = digitalLeftStickOn && buttons != null && buttons[25].enabled;
									break;

								case KeyEvent.KEYCODE_I:
								case KeyEvent.KEYCODE_J:
								case KeyEvent.KEYCODE_K:
								case KeyEvent.KEYCODE_L:
									stickKey = digitalRightStickOn && buttons != null && buttons[26].enabled;
									break;

								default:
									stickKey = false;
									break;
							}
							handled = stickKey;
						} else {
							handled = true;
						}
						if (!handled) {
							boolean icadeKey;
							if (icadeOn) {
								switch (keyCode) {
									case 29:
									case 31:
									case 32:
									case 33:
									case 34:
									case 35:
									case 36:
									case 37:
									case 38:
									case 39:
									case 40:
									case 41:
									case 42:
									case 43:
									case 44:
									case 45:
									case 46:
									case 48:
									case 49:
									case 50:
									case 51:
									case 52:
									case 53:
									case 54:
										icadeKey = true;
										break;

									default:
										icadeKey = false;
										break;
								}
							} else {
								icadeKey = false;
							}
							// A key this class has no use for (not an iCade letter, not remapped,
							// not hard-mapped) is returned as unhandled, so the system delivers it
							// normally.
							if (!icadeKey && !isRemappedKey(keyCode) && (!hardKeyMappingOn || !buttonKeyMap.containsKey(keyCode)))
								return false;
						}
					}
					lastKeyCode = keyCode;
					sendKey(keyCode, 0, down, keyevent.getRepeatCount() != 0, false, fallbackDpad);
					// A first press of a direct gamepad key that has no mapping has already been
					// injected through the virtual device. Returning false here also lets the
					// original event pass through.
					if (down && keyevent.getRepeatCount() == 0 && !fallbackDpad && isDirectKey(keyCode) && !isTouchKey(keyCode) && hardKeyIndex < 0) {
						boolean mapped = hardKeyMappingOn && buttonKeyMap.containsKey(keyCode);
						boolean remapped = isRemappedKey(keyCode);
						if (!mapped && !remapped)
							return false;
					}
					result = true;
				}
			}
		}
		return result;
	}

	public final void release() {
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedpreferences != null)
			sharedpreferences.unregisterOnSharedPreferenceChangeListener(this);
		setKeyboardShown(false);
		setOverlayVisible(false);
		setInjectServiceActive(false);
		setBluetoothActive(false);
		setAn2AnActive(false);
		setMotionActive(false);
		requestInjectEnabled(false);
	}

	public final void cancelAxisRemap(boolean cancelled) {
		// A negative pendingAxisButton means no remap is pending. Cancelling finishes centring with
		// -1 instead of the pending axis.
		if (pendingAxisButton >= 0) {
			int axis = pendingAxisButton;
			pendingAxisButton = -1;
			if (cancelled)
				axis = -1;
			axisController.finishCentering(axis);
			if (cancelled)
				Toast.makeText(context, "重映射轴取消", Toast.LENGTH_SHORT).show();
			keyboardView.invalidate();
		}
	}

	public final boolean saveHardKeyMapping(int action, int keyCode) {
		boolean flag = false;
		if (inputMode == 1) {
			InputMethodService input = (InputMethodService) context;
			if (action != 0) {
				flag = false;
			} else {
				if (KeyClassifier.isEditingOwnPackage(input)) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(input).edit();
					String tempKey = "pref_key_hardkey_mapping_temp";
					// Writing 0 and then the code makes the preference listener see a change even
					// when the same key is captured twice in a row.
					editor.putInt(tempKey, 0);
					editor.commit();
					editor.putInt(tempKey, keyCode);
					editor.commit();
				}
				flag = true;
			}
		}
		return flag;
	}

	protected final void showMenu() {
		Context context = this.context;
		IBinder ibinder = getWindowToken();
		if (ibinder != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.app_name));
			builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, null);
			OptionDialogListener listener = new OptionDialogListener(this);
			String settingsItem = "基本设置";
			String pickerItem = "选择输入法";
			String modeItem;
			if (layoutIndex != 1)
				modeItem = "手柄模式";
			else
				modeItem = "QWERTY模式";
			String editItem;
			if (!layoutEditOn)
				editItem = "启用";
			else
				editItem = "关闭";
			editItem = editItem + " 编辑模式";
			String items[] = new String[]{
					settingsItem, pickerItem, modeItem, editItem
			};
			builder.setItems(items, listener);
			AlertDialog dialog = builder.create();
			Window window = dialog.getWindow();
			WindowManager.LayoutParams layoutparams = window.getAttributes();
			layoutparams.token = ibinder;
			layoutparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(layoutparams);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.show();

		} else {
			scheduleWarning(true, false);
		}
	}

	/**
	 * As an input method with reserved top space, the window is shown via SoftKeyboard. Otherwise
	 * the view is added directly to the window manager: full width, wrap height, non-focusable and
	 * laid out in screen, at bottom centre, attached to the input window when useWindowToken is
	 * set.
	 */
	protected final void setKeyboardShown(boolean show) {
		if (inputMode == 1 && reserveTopSpace) {
			if (show) {
				if (!keyboardShown) {
					((SoftKeyboard) context).showInput(true);
					((SoftKeyboard) context).showInput(false);
					enableAllSources();
					keyboardShown = true;
				}
			} else if (keyboardShown) {
				releaseAll();
				((SoftKeyboard) context).hideInput();
				keyboardShown = false;
			}
		} else {
			WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (windowmanager != null && keyboardView != null)
				if (show) {
					if (!keyboardShown && (!useWindowToken || getWindowToken() != null)) {
						int type = useWindowToken ? WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
								: WindowManager.LayoutParams.TYPE_PHONE;
						WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
								PixelFormat.TRANSLUCENT);
						layoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						layoutparams.y = 0;
						if (useWindowToken)
							layoutparams.token = getWindowToken();
						windowmanager.addView(keyboardView, layoutparams);
						enableAllSources();
						keyboardShown = true;
					}
				} else if (keyboardShown) {
					// The view is removed only if it is still attached, because removing a
					// detached view throws.
					if (keyboardView.isShown())
						windowmanager.removeView(keyboardView);
					releaseAll();
					if (inputMode == 1)
						((SoftKeyboard) context).requestHideSelf(0);
					keyboardShown = false;
				}
		}
		updateAxisState();
	}

	protected final void openSettings() {
		if (inputMode == 1)
			((SoftKeyboard) context).hideInput();
		Context context = this.context;
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.PREFERENCE");
		intent.setPackage(context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	protected final void toggleLayoutEdit() {
		KeyClassifier.putBooleanPreference(this.context, "pref_key_layout_edit_on", !layoutEditOn);
	}

	protected final void requestLayoutSwitch() {
		if (handler != null)
			handler.sendEmptyMessage(SWITCH_LAYOUT);
	}

	protected final void updateLayout() {
		// Without a secondary layout, the index always falls back to the primary one.
		if (secondaryLayout == null)
			layoutIndex = 1;
		if (layoutIndex == 1) {
			activeLayout = primaryLayout;
			activeAltLayout = primaryAltLayout;
			primaryLayoutActive = true;
		} else {
			activeLayout = secondaryLayout;
			activeAltLayout = secondaryAltLayout;
			primaryLayoutActive = false;
		}
	}

	protected final void loadLayouts() {
		primaryLayout = pickLayout(keyboardLayoutName, false);
		// An unknown layout name falls back to another name. With the names pickLayout recognises,
		// that fallback resolves to the gamepad layout.
		if (primaryLayout == null) {
			primaryLayout = pickLayout("按钮4", false);
			primaryAltLayout = pickLayout("按钮4", true);
		} else {
			primaryAltLayout = pickLayout(keyboardLayoutName, true);
		}
		secondaryLayout = pickLayout(alternateLayoutName, false);
		if (secondaryLayout != null) {
			secondaryAltLayout = pickLayout(alternateLayoutName, true);
		} else {
			layoutIndex = 1;
			secondaryAltLayout = null;
		}
	}

	public final int getVisibleHeight() {
		return context.getResources().getDisplayMetrics().heightPixels
				- topOffset;
	}

	protected final void updateKeyboardPosition() {
		if (gamepadLayout != null) {
			if (unblockOn)
				gamepadLayout.setExtraHeight(1 - keyboardHeight);
			else
				gamepadLayout.setExtraHeight(getVisibleHeight() - keyboardHeight);
		}
	}

	protected final boolean isGamepadActive() {
		return motionInputOn && readKeyEventOn && isAxisReady();
	}

	protected final boolean isAxisReady() {
		return axisController != null && axisController.isReady();
	}

	protected final boolean isKeyboardInjecting() {
		return keyboardInputOn && ensureInjectService();
	}

	public final void clearHardKey() {
		if (hardKeyIndex >= 0) {
			hardKeyIndex = -1;
			if (lastMappedKey == 0)
				handler.sendEmptyMessageDelayed(NO_KEY_MAPPED, 100L);
			if (keyboardView != null)
				keyboardView.postInvalidate();
		}
	}

	protected final void cancelMacros() {
		if (macroController != null) {
			KeySequencer sequencer = macroController;
			for (int i = 0; i < 10; i++) {
				sequencer.handler.removeMessages(i);
				sequencer.handler.removeMessages(i + 10);
			}
		}
	}

	@Override
	public final void onKey(int primaryCode, int keyCodes[]) {
		if (inputMode == 1)
			((SoftKeyboard) context).handleKey(primaryCode);
	}

	@Override
	public final void onPress(int primaryCode) {
		if (debugKeysOn)
			Toast.makeText(context, "onPress " + primaryCode, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onRelease(int primaryCode) {
		if (debugKeysOn)
			Toast.makeText(context, "onPress " + primaryCode, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key) {
		// The temporary capture key must not trigger a full reload; it is consumed elsewhere.
		if ("pref_key_hardkey_mapping_temp".equals(key))
			return;
		// Reloads are debounced by 100 ms. A pending layout reload is kept as a layout reload even
		// when a later, cheaper key arrives, so a layout change is never downgraded and lost.
		boolean reloadLayout = key == null || key.contentEquals("pref_key_keyboard_layout")
				|| handler.hasMessages(LOAD_PREF_DELAYED);
		handler.removeMessages(LOAD_PREF_DELAYED);
		handler.removeMessages(LOAD_PREF_NOW);
		handler.sendEmptyMessageDelayed(reloadLayout ? LOAD_PREF_DELAYED : LOAD_PREF_NOW, 100L);
	}

	@Override
	public final void onText(CharSequence charsequence) {
		if (inputMode == 1)
			((SoftKeyboard) context).sendText(charsequence);
	}

	protected final void updateKeyPressDuration() {
		// Packages that share this app's first two name segments get a 100 ms synthetic press
		// duration; all other packages get 0.
		keyPressDuration = currentPackage.startsWith(packagePrefix) ? 100 : 0;
	}

	public final Context getContext() {
		return context;
	}

	protected final void scheduleRedraw() {
		handler.removeMessages(REDRAW);
		handler.sendEmptyMessageDelayed(REDRAW, 10L);
	}

	protected final void scheduleKeyboardToggle() {
		if (keyboardView != null) {
			handler.removeMessages(TOGGLE_KEYBOARD);
			handler.sendEmptyMessageDelayed(TOGGLE_KEYBOARD, 10L);
		}
	}

	@Override
	public final void swipeDown() {
		if (inputMode == 1 && swipeDownOn)
			openSettings();
	}

	@Override
	public final void swipeLeft() {
		if (inputMode == 1 && swipeLeftOn)
			requestLayoutSwitch();
	}

	@Override
	public final void swipeRight() {
		// The right swipe is gated by the left-swipe option as well.
		if (inputMode == 1 && swipeLeftOn)
			requestLayoutSwitch();
	}

	@Override
	public final void swipeUp() {
		if (inputMode == 1 && swipeUpOn)
			KeyClassifier.showInputMethodPicker(context);
	}

	protected final void switchLayoutNow() {
		if (inputMode == 1)
			((SoftKeyboard) context).switchKeyboard();
	}

	public final IBinder getWindowToken() {
		View view = getKeyboardView();
		return view == null ? null : view.getWindowToken();
	}

	public final View getKeyboardView() {
		// With useWindowToken set, dialogs attach to the null input view's window instead of the
		// keyboard view's.
		return useWindowToken ? ((SoftKeyboard) context).nullInputView : keyboardView;
	}

}
