package com.norbeno.Selfie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.norbeno.utility.KeyClassifier;

/**
 * A dialog with one seek bar for a number kept as a string preference. OK stores the bar's value
 * under the key; cancel keeps the stored one.
 */
public class SliderDialog implements DialogInterface.OnClickListener {
	int minValue;
	private final Context context;
	private final IBinder token;
	private final String key;
	private final String title;
	private final String message;
	private final int maxValue;
	private final int defaultValue;
	private SeekBar seekBar;

	public SliderDialog(Context context, IBinder token, String key, String title, String message,
			int max, int min, int defaultValue) {
		this.context = context;
		this.token = token;
		this.key = key;
		this.title = title;
		this.message = message;
		maxValue = max;
		minValue = min;
		this.defaultValue = defaultValue;
	}

	public final void show() {
		seekBar = new SeekBar(context);
		seekBar.setMax(maxValue);
		// A missing or unreadable stored value starts the bar at the default.
		seekBar.setProgress(SoftKeyboardSettings.parseIntOr(
				KeyClassifier.getStringPreference(context, key, ""), defaultValue));
		seekBar.setOnSeekBarChangeListener(new SeekBarMinClamp(this));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setView(seekBar);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// From the keyboard the dialog attaches to its window, as the option dialogs do. The
		// settings screen passes no token and shows it as an ordinary activity dialog.
		if (token != null) {
			Window window = dialog.getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.token = token;
			attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(attributes);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		dialog.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		KeyClassifier.putStringPreference(context, key, String.valueOf(seekBar.getProgress()));
	}
}
