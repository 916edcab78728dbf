package com.mibenor.util;

import android.widget.TextView;

import com.mibenor.controls.VerticalSeekBar;

/**
 * The position of a view in its array, as the band index of the frames; -1 if it is not there.
 */
public class GetViewIndex {

    /**
     * Views are matched by identity. The byte cast holds indexes up to 127; 31 bands fit.
     */
    public static byte getVerticalSeekBarIndex(VerticalSeekBar[] seekBars, VerticalSeekBar seekBar) {
        for (int i = 0; i < seekBars.length; i++) {
            if (seekBars[i] == seekBar) {
                return (byte) i;
            }
        }
        return -1;
    }

    public static byte getTextviewIndex(TextView[] textViews, TextView textView) {
        for (int i = 0; i < textViews.length; i++) {
            if (textViews[i] == textView) {
                return (byte) i;
            }
        }
        return -1;
    }
}
