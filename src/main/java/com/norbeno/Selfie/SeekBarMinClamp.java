/*
 * Keeps a slider dialog's seek bar from being dragged below the dialog's minValue by snapping it
 * back up.
 */
package com.norbeno.Selfie;

import android.widget.SeekBar;

final class SeekBarMinClamp implements SeekBar.OnSeekBarChangeListener {
    private SliderDialog dialog;

    SeekBarMinClamp(SliderDialog dialog) { this.dialog = dialog; }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // With minValue 5, a drag to 2 sets progress to 5. That setProgress call reports fromUser
        // false, so it does not trigger another clamp.
        if (fromUser && progress < dialog.minValue) bar.setProgress(dialog.minValue);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {}
}
