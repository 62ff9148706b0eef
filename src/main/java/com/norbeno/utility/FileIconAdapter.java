package com.norbeno.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The rows of GetFileView: ".." as it is, a folder's name with a trailing "/", a file's name.
 */
final class FileIconAdapter extends ArrayAdapter {
	private final GetFileView view;

	FileIconAdapter(Context context, GetFileView view, List entries) {
		super(context, android.R.layout.simple_list_item_1, entries);
		this.view = view;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		String entry = (String) getItem(position);
		if (!"..".equals(entry)) {
			File file = new File(entry);
			row.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		return row;
	}
}
