package com.norbeno.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file from the package's assets into the app's data directory, where the profiles and
 * the root helpers are read from.
 */
public final class AssetCopier {
	/**
	 * An existing copy is kept unless overwrite is set. An asset the package lacks is skipped with
	 * a log line, and false is returned.
	 */
	public static boolean copyAsset(Context context, String asset, String destName,
			boolean executable, boolean overwrite) {
		File dest = new File(context.getApplicationInfo().dataDir, destName);
		if (dest.exists() && !overwrite)
			return true;
		try {
			InputStream in = context.getAssets().open(asset);
			OutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.w("AssetCopier", "asset " + asset + " not copied: " + e.getMessage());
			return false;
		}
		if (executable)
			dest.setExecutable(true, false);
		return true;
	}
}
