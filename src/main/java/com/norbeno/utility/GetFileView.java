/*
 * File-picking list activity. It opens the directory named by the "startDir" extra if it exists,
 * otherwise the folder remembered under "last_dir". Each listing holds ".." when a parent exists,
 * then the folder's subdirectories and the files whose paths end in one of the extensions from the
 * "fileType" extra. Tapping a folder or ".." lists that folder; tapping a file returns its
 * absolute path as "selectedFile", remembers its folder and closes.
 */
package com.norbeno.utility;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetFileView extends ListActivity {
	/**
	 * Backs the list adapter: ".." first when present, then absolute paths; it is cleared and
	 * refilled on each listing.
	 */
	private final List entries = new ArrayList();

	private File currentDir = null;

	IconItemList fileType;

	private void listDirectory(String path) {
		entries.clear();

		currentDir = new File(path);
		if (currentDir.getParentFile() != null)
			entries.add("..");

		// listFiles gives null when the path cannot be listed, and the listing then holds at most
		// "..".
		File[] files = currentDir.listFiles();

		List filteredFiles = new ArrayList();

		if (files != null) {
			List validExtensions = null;
			if (fileType != null)
				validExtensions = fileType.getItems();

			for (File f : files) {
				String fileName = f.getAbsolutePath();
				boolean addFile;
				if (f.isDirectory() || (validExtensions == null)) {
					addFile = true;
				} else {
					addFile = false;
					// Only the path is lower-cased, so the extension entries must be lower case to
					// match; with ".txt" listed, "/sdcard/A.TXT" is kept.
					fileName = fileName.toLowerCase();
					for (Object extension : validExtensions) {
						if (fileName.endsWith((String) extension)) {
							addFile = true;
							break;
						}
					}
				}

				if (addFile)
					filteredFiles.add(f.getAbsolutePath());
			}
		}

		// Sorting by full path ignores case and mixes folders with files; ".." was added before
		// and so stays first.
		Collections.sort(filteredFiles, String.CASE_INSENSITIVE_ORDER);
		entries.addAll(filteredFiles);

		setListAdapter(new FileIconAdapter(this, this, entries));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fileType = (IconItemList) getIntent().getSerializableExtra("fileType");

		boolean validDir = false;
		String startDir = getIntent().getStringExtra("startDir");
		if (startDir != null) {
			File d = new File(startDir);
			if (d.exists()) {
				validDir = true;
				listDirectory(startDir);
			}
		}

		if (!validDir) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Falls back to "/sdcard" when no folder has been remembered yet.
			String lastDir = sp.getString("last_dir", "/sdcard");
			listDirectory(lastDir);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ".." is only listed when currentDir has a parent and always at position 0, so getParent
		// is not null here.
		if ((position == 0) && ("..".equals(l.getItemAtPosition(position)))) {
			listDirectory(currentDir.getParent());
			return;
		}
		File file = new File((String) l.getItemAtPosition(position));

		try {
			// A file removed since the listing is ignored, and a SecurityException leaves the
			// picker open as it was.
			if (file.exists()) {
				if (file.isDirectory()) {
					listDirectory(file.getAbsolutePath());
				} else {
					Intent data = new Intent();
					data.putExtra("selectedFile", file.getAbsolutePath());

					setResult(RESULT_OK, data);

					SharedPreferences p = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor e = p.edit();
					// The chosen file's folder is saved so that a later picker without a valid
					// startDir opens there.
					e.putString("last_dir", file.getParent());
					e.commit();
					finish();
				}
			}
		} catch (SecurityException localSecurityException) {
		}
	}
}
