package com.norbeno.Selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touch emulation through the injection helper's stand-in (stubs/app_process), which logs each
 * command it reads to inject.log in the data dir; su is stubs/su.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchEmulationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final String dataDir = context.getApplicationInfo().dataDir;
	private final File log = new File(dataDir, "inject.log");
	private final File suDeny = new File("target/su.deny");
	private ImeHost host;

	/** The gamepad hidden over a game's field, with these prefs on. */
	private GamepadKeyboard start(String... prefs) {
		for (String pref : prefs)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pref, true).commit();
		host = new ImeHost();
		host.info.packageName = "com.example.game";
		return host.controller;
	}

	private void press(int keyCode) {
		host.key(keyCode, true);
		host.key(keyCode, false);
	}

	private String at(GamepadKeyboard pad, int index) {
		Rect r = pad.buttons[index].bounds;
		return r.centerX() + " " + (r.centerY() + pad.topOffset);
	}

	private List<String> awaitLog(int count) throws Exception {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 500 && lines.size() < count; i++) {
			Thread.sleep(10);
			if (log.exists())
				lines = Files.readAllLines(log.toPath());
		}
		return lines;
	}

	@After
	public void stop() {
		suDeny.delete();
		if (host != null)
			host.ime.onDestroy();
	}

	@Test
	public void pressingAInjectsAPressThenAReleaseAtItsCentre() throws Exception {
		GamepadKeyboard pad = start("pref_key_touchscreen_on");
		press(KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(Arrays.asList("down " + at(pad, 9), "up " + at(pad, 9)), awaitLog(2));
		assertEquals(Arrays.asList(), host.keys);
	}

	@Test
	public void dpadSlidesFromItsCentreAndKeysGoThroughTheHelper() throws Exception {
		// Select sends Enter, which is no touch key
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_button_select", "66").commit();
		GamepadKeyboard pad = start("pref_key_touchscreen_on", "pref_key_keyboard_on");
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_BUTTON_SELECT);
		assertEquals(Arrays.asList("drag " + at(pad, 0) + " " + at(pad, 3), "up " + at(pad, 3),
				"key 66 1", "key 66 0"), awaitLog(4));
	}

	@Test
	public void theLeftStickDragsFromItsCentre() throws Exception {
		GamepadKeyboard pad = start("pref_key_touchscreen_on");
		PadButton stick = pad.buttons[25];
		String centre = stick.scaledX(0) + " " + (stick.scaledY(0) + pad.topOffset);
		String left = stick.scaledX(-128) + " " + (stick.scaledY(0) + pad.topOffset);
		pad.setStickValue(25, -128, 0, true, true, false);
		pad.setStickValue(25, 0, 0, true, true, false);
		assertEquals(Arrays.asList("drag " + centre + " " + left, "move " + left + " " + centre, "up " + centre),
				awaitLog(3));
	}

	@Test
	public void withoutRootNothingIsInjectedAndTheWarningShows() throws Exception {
		suDeny.createNewFile();
		GamepadKeyboard pad = start("pref_key_touchscreen_on");
		press(KeyEvent.KEYCODE_BUTTON_A);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(pad.injectService.running);
		assertEquals("Selfie: 需要 root 权限，注入服务未启动", ShadowToast.getTextOfLatestToast());
		assertFalse(log.exists());
	}

	@Test
	public void aHelperThatDiedIsReportedOnce() throws Exception {
		GamepadKeyboard pad = start("pref_key_touchscreen_on");
		// ends the helper that this test started, by its id, and waits until its input is closed
		for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator)
			if (p.info().commandLine().orElse("").contains("stubs/app_process")
					&& Paths.get(dataDir).equals(Files.readSymbolicLink(Paths.get("/proc/" + p.pid() + "/cwd")))) {
				p.destroy();
				while (new File("/proc/" + p.pid() + "/fd/0").exists())
					Thread.sleep(5);
			}
		host.key(KeyEvent.KEYCODE_BUTTON_A, true);
		assertTrue(pad.injectService.connectionLost);
		host.key(KeyEvent.KEYCODE_BUTTON_A, false);
		assertFalse(pad.injectService.connectionLost);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("injectEvent service stopped, please restart Selfie"));
	}
}
