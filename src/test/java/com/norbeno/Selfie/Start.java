package com.norbeno.Selfie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (not a test): runs the program under Robolectric, which plays Android, the host. It
 * does the host's part only: starts the launcher, binds the input method to a text field and
 * shows its gamepad, printing each step and saving PNGs of the screens under target/.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		// Runs itself through JUnit, so Robolectric's runner sets up the Android environment
		// before start().
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println("failed: " + failure.getTrace());
		// The exit code is 0 only when start() passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		step("starting SoftKeyboardLauncher, the launcher activity");
		Activity launcher = Robolectric.buildActivity(SoftKeyboardLauncher.class).setup().get();
		// The decor view captures the whole window, not only the content.
		save(launcher.getWindow().getDecorView(), "launcher.png");

		step("starting SoftKeyboard and binding it to a text field of a host activity");
		ImeHost host = new ImeHost();
		step("showing the input method's window: the gamepad");
		host.show();
		int shown = 0;
		for (PadButton button : host.controller.buttons)
			if (button.hasImage && button.enabled)
				shown++;
		step("the gamepad shows " + shown + " buttons and sticks");
		save(host.view(), "gamepad.png");
	}

	private static void step(String text) {
		System.out.println("start: " + text);
	}

	private static void save(View view, String name) throws IOException {
		// Sized from the laid-out view. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Relative to the working directory, and target/ must already exist.
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		step("saved " + file.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
