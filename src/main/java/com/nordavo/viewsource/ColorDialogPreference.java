/*
 * Lets the user pick an opaque colour in a dialog of three labelled seek bars and keeps it as one
 * int. The XML default is read as an int, with black as the fallback. onSetInitialValue loads that
 * default or the stored value into color and writes it back. onCreateDialogView seeds each bar
 * from that field's channels. onDialogClosed rebuilds the int from the bars only when the dialog
 * is closed positively.
 */
package com.nordavo.viewsource;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Chooses an opaque colour with a seek bar for each of red, green and blue, and stores it as an
 * int under the preference's key.
 */
public class ColorDialogPreference extends DialogPreference {

    /**
     * String resources for the labels, in the same red, green and blue order as the seek bars and
     * as the values array built from color.
     */
    private static final int[] CHANNEL_NAMES = { R.string.pref_color_red, R.string.pref_color_green,
            R.string.pref_color_blue };

    private int color = Color.BLACK;
    /**
     * Filled by onCreateDialogView and read by onDialogClosed, so the dialog view must exist
     * before the dialog closes.
     */
    private final SeekBar[] channels = new SeekBar[3];

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
        // Whichever branch was taken, the value is written back through persistInt, so a default
        // reaches the key before the dialog is ever opened.
        persistInt(color);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < channels.length; i++) {
            TextView label = new TextView(getContext());
            label.setText(CHANNEL_NAMES[i]);
            layout.addView(label);
            channels[i] = new SeekBar(getContext());
            // The range 0 to 255 is one byte per channel, which keeps every progress value inside
            // what Color.rgb accepts.
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            layout.addView(channels[i]);
        }
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Alpha is always full: for example, bars at 0x33, 0x66 and 0x99 give 0xFF336699. A
            // cancelled dialog leaves both color and the stored value as they were.
            color = Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
            persistInt(color);
        }
    }
}
