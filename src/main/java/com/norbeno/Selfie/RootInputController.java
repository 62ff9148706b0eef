package com.norbeno.Selfie;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads raw input events as root through the readevent helper, which prints one
 * "add <device> <name>" line per device it reads, then one "<device> <type> <code> <value>" line
 * per Linux input event. Keys go to the gamepad by their scan codes, absolute axes move the
 * sticks through their calibrations, and relative ones move the cursor.
 */
final class RootInputController {
	final GamepadKeyboard owner;
	private final String appName;
	private final Context context;
	private final KeyMessageHandler handler;
	// left stick x, y, then right stick x, y
	private final RangeCalibration[] calibrations = new RangeCalibration[4];
	// While an axis is remapped: one learner per raw axis code, the codes learned for x and y,
	// and whether each has come back to rest.
	private final HashMap learners = new HashMap();
	private int learnedX = -1;
	private int learnedY = -1;
	private boolean restX = false;
	private boolean restY = false;
	private Process process = null;
	private boolean started = false;
	private boolean ready = false;
	private boolean motion = false;
	private boolean mouse = false;

	RootInputController(GamepadKeyboard owner, String appName) {
		this.owner = owner;
		this.appName = appName;
		context = owner.getContext();
		handler = new KeyMessageHandler(this);
		for (int i = 0; i < calibrations.length; i++) {
			calibrations[i] = new RangeCalibration(this, 0, 255);
			calibrations[i].load(context, axisKey(i));
		}
	}

	private static String axisKey(int i) {
		return PadButton.prefKeyForButton(i < 2 ? 25 : 26) + (i % 2 == 0 ? "_axis_x" : "_axis_y");
	}

	final void start() {
		started = true;
		requestRoot();
	}

	final void stop() {
		started = false;
		handler.removeMessages(-6);
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}
			process = null;
			ready = false;
			handler.sendEmptyMessage(-25);
			handler.sendEmptyMessage(-26);
		}
	}

	final boolean isReady() {
		return ready;
	}

	/**
	 * motion lets absolute axes move the sticks, mouse lets relative ones move the cursor. Sticks
	 * that stop following their axes go back to the centre.
	 */
	final void configure(boolean motion, boolean mouse) {
		if (this.motion && !motion) {
			handler.sendEmptyMessage(-25);
			handler.sendEmptyMessage(-26);
		}
		this.motion = motion;
		this.mouse = mouse;
	}

	/**
	 * Reloads the calibrations, and starts learning when an axis remap is pending.
	 */
	final void refresh() {
		for (int i = 0; i < calibrations.length; i++)
			calibrations[i].load(context, axisKey(i));
		learners.clear();
		learnedX = -1;
		learnedY = -1;
		restX = false;
		restY = false;
		if (owner.pendingAxisButton >= 0)
			Toast.makeText(context, "摇杆先向左推，再向上推，转一圈后松开", Toast.LENGTH_LONG).show();
	}

	/**
	 * Keys whose scan codes are read here; the copy that the system delivers is not used.
	 */
	final boolean handlesKey(int keyCode) {
		return owner.scanCodeKeyMap.containsValue(keyCode);
	}

	/**
	 * Ends a remap: axis 25 or 26 saves the learned axes for that stick, -1 drops them.
	 */
	final void finishCentering(int axis) {
		if (axis >= 0 && learnedX >= 0 && learnedY >= 0) {
			int first = axis == 26 ? 2 : 0;
			RangeCalibration x = (RangeCalibration) learners.get(learnedX);
			RangeCalibration y = (RangeCalibration) learners.get(learnedY);
			calibrations[first].save(context, axisKey(first), learnedX, x.minValue, x.maxValue, x.inverted);
			calibrations[first + 1].save(context, axisKey(first + 1), learnedY, y.minValue, y.maxValue,
					y.inverted);
		}
		learners.clear();
		learnedX = -1;
		learnedY = -1;
		handler.sendEmptyMessage(-7);
	}

	/**
	 * Starts readevent as root. It is started again a second after it ended, once it had run.
	 */
	final void requestRoot() {
		if (!started || process != null)
			return;
		String dataDir = context.getApplicationInfo().dataDir;
		try {
			final Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dos = new DataOutputStream(p.getOutputStream());
			// The copy in the data dir comes first on PATH.
			dos.writeBytes("cd " + dataDir + "\n");
			dos.writeBytes("export PATH=" + dataDir + ":$PATH\n");
			dos.writeBytes("exec readevent\n");
			dos.flush();
			process = p;
			new Thread() {
				@Override
				public void run() {
					read(p);
				}
			}.start();
		} catch (IOException e) {
			Log.w(appName, "readevent not started: " + e.getMessage());
		}
	}

	// on the reader thread: each line is handled on the main thread
	private void read(final Process p) {
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				final String[] fields = line.trim().split("\\s+");
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleLine(p, fields);
					}
				});
			}
		} catch (IOException e) {
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (p != process)
					return;
				process = null;
				handler.sendEmptyMessage(-25);
				handler.sendEmptyMessage(-26);
				if (ready && started)
					handler.sendEmptyMessageDelayed(-6, 1000L);
				ready = false;
			}
		});
	}

	private void handleLine(Process p, String[] fields) {
		if (p != process)
			return;
		if (fields[0].equals("add")) {
			if (!ready) {
				ready = true;
				owner.updateAxisState();
			}
			return;
		}
		if (fields.length != 4)
			return;
		int type, code, value;
		try {
			type = Integer.parseInt(fields[1]);
			code = Integer.parseInt(fields[2]);
			value = Integer.parseInt(fields[3]);
		} catch (NumberFormatException e) {
			return;
		}
		switch (type) {
			case 1: {
				// EV_KEY: value 1 press, 0 release, 2 autorepeat
				Integer keyCode = (Integer) owner.scanCodeKeyMap.get(code);
				if (owner.readKeyEventOn && keyCode != null)
					owner.sendKey(keyCode.intValue(), code, value != 0, value == 2, false, true);
				break;
			}
			case 2:
				// EV_REL: REL_X, REL_Y move the cursor; a REL_WHEEL step up or down presses X or Y,
				// and KeyMessageHandler releases it (-4, -5).
				if (!mouse)
					break;
				if (code == 0) {
					owner.onCursorMove(26, value, 0);
				} else if (code == 1) {
					owner.onCursorMove(26, 0, value);
				} else if (code == 8 && value != 0) {
					int what = value > 0 ? -4 : -5;
					owner.sendKey(value > 0 ? KeyEvent.KEYCODE_BUTTON_X : KeyEvent.KEYCODE_BUTTON_Y, value > 0 ? 307 : 308, true, false, false, true);
					handler.removeMessages(what);
					handler.sendEmptyMessageDelayed(what, 100L);
				}
				break;
			case 3:
				// EV_ABS
				if (owner.pendingAxisButton >= 0) {
					learn(code, value);
				} else if (motion && owner.readMotionEventOn) {
					for (int i = 0; i < calibrations.length; i++) {
						if (!calibrations[i].matches(code, value))
							continue;
						// mapValue gives 0..255, the sticks take -128..127
						int v = (int) calibrations[i].mapValue(value) - 128;
						if (i % 2 == 0)
							owner.setStickValue(i < 2 ? 25 : 26, v, 0, true, false, true);
						else
							owner.setStickValue(i < 2 ? 25 : 26, 0, v, false, true, true);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The first axis to move away from rest is x (pushed left), the next one y (pushed up); the
	 * remap ends when both are back at rest.
	 */
	private void learn(int code, long value) {
		RangeCalibration learner = (RangeCalibration) learners.get(code);
		if (learner == null) {
			learner = new RangeCalibration(this, 0, 255);
			learner.reset();
			learners.put(code, learner);
		}
		learner.update(value);
		boolean rest = RangeCalibration.distanceFromBaseline(learner, value) <= learner.threshold;
		if (code == learnedX)
			restX = rest;
		if (code == learnedY)
			restY = rest;
		if (learnedX < 0) {
			if (learner.active) {
				learnedX = code;
				restX = rest;
				// Axes that wobbled while x was pushed learn their direction again.
				for (Iterator it = learners.values().iterator(); it.hasNext();) {
					RangeCalibration other = (RangeCalibration) it.next();
					if (other != learner)
						RangeCalibration.clearActive(other);
				}
				handler.sendEmptyMessage(-7);
			}
		} else if (learnedY < 0) {
			if (learner.active && code != learnedX) {
				learnedY = code;
				restY = rest;
				handler.sendEmptyMessage(-7);
			}
		} else if (restX && restY) {
			owner.cancelAxisRemap(false);
		}
	}
}
