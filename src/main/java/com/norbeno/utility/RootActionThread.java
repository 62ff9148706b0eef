/*
 * Background thread that runs the PermissionChecker's rootCommands in one su shell: each command
 * is written as its own line, then exit, and the thread waits for the shell to end. Because all
 * commands go to the same shell, state such as the working directory carries from one command to
 * the next.
 */
package com.norbeno.utility;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class RootActionThread extends Thread {
	private PermissionChecker rootAccess;

	RootActionThread(PermissionChecker ra) {
		this.rootAccess = ra;
	}

	@Override
	public final void run() {
		try {
			ArrayList commands = this.rootAccess.rootCommands();
			// A null or empty list starts no process at all.
			if (commands != null) {
				if (commands.size() > 0) {
					Process proc = Runtime.getRuntime().exec("su");
					DataOutputStream dos = new DataOutputStream(proc
							.getOutputStream());
					// Nothing reads the shell's output, so it goes to /dev/null: a full pipe would
					// stop the shell before it exits.
					dos.writeBytes("exec >/dev/null 2>&1\n");
					for (Iterator it = commands.iterator(); it.hasNext();) {
						String command = (String) it.next();
						dos.writeBytes(command + "\n");
						// Flushing after each line hands it to the shell at once rather than after
						// all are buffered.
						dos.flush();
					}

					dos.writeBytes("exit\n");
					dos.flush();
					try {
						//等待执行完毕后才会继续
						proc.waitFor();
					} catch (Exception e) {
						Log.e("Error executing root action", e.toString());
					}
					Log.d("ROOT", "root action exit");
				}
			}
		} catch (IOException e) {
			// Failures are only logged, whatever their kind; the thread hands no result back to
			// whoever started it.
			Log.w("ROOT", "Can't get root access", e);
		} catch (SecurityException e) {
			Log.w("ROOT", "Can't get root access", e);
		} catch (Exception e) {
			Log.w("ROOT", "Error executing internal operation", e);
		}
	}
}
