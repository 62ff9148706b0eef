package com.norbeno.Selfie;

import android.widget.SeekBar;

final class SeekBarMinClamp implements SeekBar.OnSeekBarChangeListener {
    private SliderDialog settings;

    SeekBarMinClamp(SliderDialog settings) { this.settings = settings; }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags are clamped. The clamp's own setProgress arrives with fromUser false, so
        // it does not loop.
        if (fromUser && progress < settings.minValue) bar.setProgress(settings.minValue);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {}
}
