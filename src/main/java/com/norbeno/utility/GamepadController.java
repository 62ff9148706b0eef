package com.norbeno.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Starts the injection helper as root and keeps the FIFO that InputEventHandler writes its
 * commands to, one per line. The FIFO is named after the action, in the app's data dir, and the
 * helper reads it as its input, so it lives on after the su shell that started it has exited.
 */
public final class GamepadController extends PermissionChecker {
	public boolean running = false;
	public boolean ready = false;
	public boolean connectionLost = false;
	private final String appName;
	private final String deviceName;
	private final String dataDir;
	private final File fifo;
	private OutputStream pipe = null;
	private char mode = ' ';

	public GamepadController(Context context, String appName, String action, String deviceName) {
		this.appName = appName;
		this.deviceName = deviceName;
		dataDir = context.getApplicationInfo().dataDir;
		fifo = new File(dataDir, action);
	}

	/**
	 * mode 'j' starts the helper with the virtual joystick, 'm' with the mouse, ' ' with neither.
	 * Without root nothing is started and running stays false.
	 */
	public final void start(char mode) {
		if (running)
			return;
		this.mode = mode;
		connectionLost = false;
		if (!isRootAvailable())
			return;
		// The su shell ends once it has started the helper in the background, so this join is
		// short; the FIFO exists after it.
		RootActionThread thread = new RootActionThread(this);
		thread.start();
		try {
			thread.join();
			// Opening blocks until the helper's side has opened the FIFO for reading.
			pipe = new FileOutputStream(fifo);
			running = true;
			ready = true;
		} catch (Exception e) {
			Log.w(appName, "injectEvent not started: " + e.getMessage());
		}
	}

	/**
	 * Closing the FIFO ends the helper, which reads its end.
	 */
	public final void stop() {
		running = false;
		ready = false;
		if (pipe != null) {
			try {
				pipe.close();
			} catch (IOException e) {
			}
			pipe = null;
		}
	}

	final void send(String command) {
		if (pipe == null)
			return;
		try {
			pipe.write((command + "\n").getBytes());
			pipe.flush();
		} catch (IOException e) {
			// A helper that died leaves the FIFO without a reader, so the write fails.
			Log.w(appName, "injectEvent lost: " + e.getMessage());
			stop();
			connectionLost = true;
		}
	}

	@Override
	protected ArrayList rootCommands() {
		ArrayList commands = new ArrayList();
		commands.add("cd " + dataDir);
		commands.add("export CLASSPATH=" + dataDir + "/injectEvent.jar");
		commands.add("export LD_LIBRARY_PATH=" + dataDir + ":$LD_LIBRARY_PATH");
		commands.add("rm -f " + fifo);
		commands.add("mkfifo -m 666 " + fifo);
		commands.add("app_process /system/bin InjectEvent '" + mode + "' " + deviceName + " < " + fifo
				+ " > /dev/null 2>&1 &");
		return commands;
	}
}
