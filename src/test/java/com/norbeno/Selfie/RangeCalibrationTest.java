package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeCalibrationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private RangeCalibration loaded(String saved) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("axis", saved).commit();
		// The calibration maps raw values onto 0..255.
		RangeCalibration calibration = new RangeCalibration(null, 0, 255);
		calibration.load(context, "axis");
		return calibration;
	}

	private RangeCalibration learned(long... samples) {
		RangeCalibration calibration = new RangeCalibration(null, 0, 255);
		calibration.reset();
		for (long sample : samples)
			calibration.update(sample);
		return calibration;
	}

	@Test
	public void theFirstMovePastTheThresholdFixesTheDirection() {
		// A move of 8 from rest stays below the threshold, so the axis is not yet active.
		assertFalse(learned(128, 120).active);
		// Rest is 128 and the first move goes down to 100, so the axis is not inverted. Min and
		// max come from the samples seen.
		RangeCalibration normal = learned(128, 100, 250);
		assertTrue(normal.active);
		assertFalse(normal.inverted);
		assertEquals(100, normal.minValue);
		assertEquals(250, normal.maxValue);
		assertTrue(learned(128, 150, 0).inverted);
		// an axis far from zero keeps a raw position as its rest value
		RangeCalibration far = learned(1100, 1150);
		assertTrue(far.inverted);
		assertEquals(0, RangeCalibration.distanceFromBaseline(far, 1100));
	}

	@Test
	public void mapSpreadsTheRangeOver0To255() {
		RangeCalibration calibration = loaded("3,0,200,0");
		// "3,0,200,0" is axis 3, range 0..200, not inverted. 100 maps to 100*255/200 = 127.5,
		// which truncates to 127. Values outside the range clamp to 0 or 255.
		assertEquals(127, calibration.mapValue(100));
		assertEquals(0, calibration.mapValue(-50));
		assertEquals(255, calibration.mapValue(400));
		// Matching needs the axis code and a value inside the range: 200 is in, 201 is out.
		assertTrue(calibration.matches(3, 200));
		assertFalse(calibration.matches(3, 201));
		assertEquals(255, loaded("3,0,200,1").mapValue(0));
		// When min equals max, the value maps to the midpoint 127 rather than dividing by zero.
		assertEquals(127, loaded("3,5,5,0").mapValue(5));
	}

	@Test
	public void aBadSavedStringLoadsAsUnmapped() {
		// A field that is not a number, or only three fields, both load as unmapped.
		for (String bad : new String[] {"3,0,x,0", "3,0,200"}) {
			RangeCalibration calibration = loaded(bad);
			assertEquals(-1, calibration.axisCode);
			assertEquals(0, calibration.minValue);
			assertEquals(255, calibration.maxValue);
			assertFalse(calibration.matches(-1, 10));
		}
	}
}
