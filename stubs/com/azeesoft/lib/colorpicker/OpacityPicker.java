/*
 * Stand-in for the colour-picker library com.azeesoft.lib.colorpicker, which no registry serves:
 * its opacity slider, a seek bar from 0 (clear) to 255 (opaque).
 */
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class OpacityPicker extends SeekBar {
    /** Called with the alpha each time the slider moves. */
    public interface a {
        void a(int alpha);
    }

    public OpacityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
    }

    public void setOnOpacityPickedListener(final a listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.a(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
