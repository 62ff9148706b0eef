/*
 * Root probe plus an abstract source of root commands: isRootAvailable starts su, runs id and
 * treats an answer containing "uid=0" as root, while subclasses supply rootCommands, which
 * RootActionThread runs in one su shell.
 */
package com.norbeno.utility;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public abstract class PermissionChecker {
	public static boolean isRootAvailable() {
		boolean returnResult = false;

		boolean permissionDenied = false;
		Process process = null;

		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream dos = new DataOutputStream(process
					.getOutputStream());
			DataInputStream dis = new DataInputStream(process
					.getInputStream());
			dos.writeBytes("id\n");
			dos.flush();

			// readLine blocks until the shell prints a line or closes its output; null means su
			// produced no answer.
			String rootUID = dis.readLine();
			if (rootUID == null) {
				permissionDenied = true;
				Log.d("ROOT", "Can't get root access or denied by user");
			} else if (rootUID.contains("uid=0")) {
				returnResult = true;
				Log.d("ROOT", "Root access granted");
			} else {
				Log.d("ROOT", "Root access rejected: " + rootUID);
			}

			// exit is sent only when su answered, so the shell can end on its own before destroy
			// runs.
			if (!permissionDenied) {
				dos.writeBytes("exit\n");
				dos.flush();
			}

			return returnResult;
		} catch (Exception e) {
			Log.d("ROOT", "Root access rejected [" + e.getClass().getName()
					+ "] : " + e.getMessage());
			return false;
		} finally {
			// destroy also closes the process's streams
			if (process != null)
				process.destroy();
		}
	}

	protected abstract ArrayList rootCommands();
}
