/*
 * Learns one analog axis's raw range and direction from a stream of samples, maps raw values into
 * 0-255, and stores the result in shared preferences. A learning pass starts with reset, after
 * which update is fed samples. Each sample widens min and max as needed, and the first move past
 * the threshold from the opening sample fixes the direction. matches tests whether an event's axis
 * code and value fall inside the learned range, and mapValue scales the value. save, load and
 * clearSaved write, read and remove the stored string.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norbeno.utility.KeyClassifier;

/**
 * Learns a raw axis range and direction from samples, and stores the result as
 * "axisCode,min,max,inverted".
 */
final class RangeCalibration {
	private RootInputController controller;
	public int axisCode;
	int trend;
	public long minValue, maxValue;
	/**
	 * baseline starts as the first sample after reset; threshold is set to 10 only by reset.
	 */
	long baseline, threshold;
	public boolean inverted;
	private boolean started;
	boolean active;
	
	RangeCalibration(RootInputController controller, long min, long max) {
        super();
        
        this.controller = controller;
		setRange(-1, min, max, false);
	}

	static long distanceFromBaseline(RangeCalibration calibration, long value) {
		return Math.abs(value - calibration.baseline);
	}

	static void clearActive(RangeCalibration calibration) {
		calibration.active = false;
	}

	private void setRange(int newAxisCode, long newMin, long newMax, boolean newInverted) {
		axisCode = newAxisCode;
		minValue = newMin;
		maxValue = newMax;
		inverted = newInverted;
	}

	public final void reset() {
		axisCode = -1;
		inverted = false;
		// The range starts reversed so that the first update sets both min and max to that sample.
		minValue = 65535L;
		maxValue = -65535L;
		started = false;
		active = false;
		trend = -1;
		threshold = 10;
	}

	public final boolean update(long newValue) {
		// update range
		if (newValue > maxValue) {
			maxValue = newValue;
		}
		if (newValue < minValue) {
			minValue = newValue;
		}

		if (!started) {
			started = true;
			baseline = newValue;
		}

		// compute trend bias
		if (!active) {
			if (newValue < baseline - threshold) {
				active = true;
				inverted = false;
			} else if (newValue > baseline + threshold) {
				active = true;
				inverted = true;
			}
		}

		if (active) {
			// update baseline from the middle of the range
			long half = minValue + (maxValue - minValue) / 2;
			if (!inverted) {
				if (half > baseline) {
					baseline = half;
				}
			} else {
				if (half < baseline) {
					baseline = half;
				}
			}
		}

		return false;
	}

	public final boolean matches(int code, long value) {
		// A negative axis code never matches, so cleared or defaulted calibrations are ignored.
		return (code >= 0) &&
			(code == axisCode) && (value >= minValue) &&(value <= maxValue);
	}
	
	public final long mapValue(long rawValue) {
		// An empty or reversed range returns the midpoint 127.
		if (maxValue <= minValue) return 127;
		
		if (rawValue < minValue) rawValue = minValue;
		if (rawValue > maxValue) rawValue = maxValue;
		
		// For example, range 100-300 and raw 200 give 255*100/200 = 127, or 128 when inverted.
		long result = (255 * (rawValue - minValue)) / (maxValue - minValue);
		
		if (result < 0) result = 0;
		if (result > 255) result = 255;
		
		if (inverted) {
			result = 255 - result;
		}
		
		return result;
	}
	
	public final void clearSaved(Context context, String prefKey) {
		axisCode = -1;
		// Leaves axis -1 with a 0-255 range, so matches rejects every value until a later save or
		// load.
		minValue = 0;
		maxValue = 255;
		inverted = false;
		
		// save settings immediately
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.remove(prefKey);
				edit.commit();
			}
		}
	}
	
	public final void save(Context context, String prefKey, int newAxisCode, long newMin, long newMax, boolean newInverted) {
		setRange(newAxisCode, newMin, newMax, newInverted);
		
		// save settings immediately
		KeyClassifier.putStringPreference(
			context, prefKey,
			axisCode + "," + minValue + "," + maxValue + "," + (inverted ? "1" : "0")
			);
	}
	
	public final void load(Context context, String prefKey) {
		
		long min = 0, max = 0;
		int code = 0;
		// The local inverted shadows the field until setRange copies it in; the fourth field
		// counts as inverted only when it parses to exactly 1.
		boolean bad = false, inverted = false;
		
		String saved = KeyClassifier.getStringPreference(
			context, prefKey, "-1,0,255,0"
			);
		// Anything other than four comma-separated numbers falls back to axis code -1, range 0-255 and
		// not inverted.
		String[] parts = saved.split(",");
		if ((parts != null) && (parts.length == 4)) {
			try {
				code = Integer.parseInt(parts[0]);
				min = Long.parseLong(parts[1]);
				max = Long.parseLong(parts[2]);
				inverted = (Integer.parseInt(parts[3]) == 1);
			} catch (Exception e) {
				bad = true;
			}
		} else {
			bad = true;
		}
		
		// default on bad parse
		if (bad) {
			code = -1;
			min = 0;
			max = 255;
			inverted = false;
		}
		
		setRange(code, min, max, inverted);
	}
}
