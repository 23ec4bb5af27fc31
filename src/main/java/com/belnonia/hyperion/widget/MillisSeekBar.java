/*
 * Holds a millisecond value between 0 and a set maximum, shown as a label and as a seek bar whose
 * progress is an index into a fixed list of steps from 0 to 3000. Dragging the bar maps the index
 * to its listed value, and tapping the label opens a dialog with a MillisPicker whose result is
 * written back. Every change goes through setMillis, which clamps the value, updates the label and
 * forwards the value to the optional listener.
 */
package com.belnonia.hyperion.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnonia.hyperion.R;

import java.util.Arrays;

/**
 * A seek bar for milliseconds that displays the value as text and can be clicked to edit the
 * value.
 */

public class MillisSeekBar extends FrameLayout {

    private SeekBar mSeekBar;
    private TextView mLabel;
    private int mValue;
    /**
     * The maximum starts at 0, so every value clamps to 0 until setMaxValue is called.
     */
    private int mMaxValue;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    /**
     * Sorted ascending for binary search; entry i is progress i on the bar, 55 entries in all.
     */
    private final static int VALUES[] = new int[]{0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100,
            120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 350, 400, 450, 500, 550, 600, 650,
            700, 750, 800, 850, 900, 950, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800,
            1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000};

    public MillisSeekBar(Context context) {
        super(context);
        init();
    }

    public MillisSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MillisSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        View layout = inflate(getContext(), R.layout.millis_seek_bar, null);
        addView(layout);

        mSeekBar = layout.findViewById(R.id.seekbar);
        mLabel = layout.findViewById(R.id.label);

        mSeekBar.setMax(VALUES.length - 1);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // The seek bar is not moved again here, because setting its progress from its own
                // listener would start another change event. A move made by setMillis itself is
                // not taken back as a value.
                if (fromUser) setMillis(convertIndexToMillis(progress), false, true);

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

                if (mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);

            }
        });

        mLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editMillis();

            }
        });

        // Applies the starting value so the label and bar match it from the start.
        setValue(getValue());

    }

    public void setValue(int millis) {

        setMillis(millis, true, false);

    }

    public int getValue() {

        return mValue;

    }

    public void setOnSeekBarChangeListener(
            SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {

        mOnSeekBarChangeListener = onSeekBarChangeListener;

    }

    /**
     * updateSeekBar is false when the change came from the bar itself; fromUser is passed to the
     * outer listener unchanged.
     */
    private void setMillis(int value, boolean updateSeekBar, boolean fromUser) {

        if (value < 0) value = 0;
        if (value > mMaxValue) value = mMaxValue;

        mValue = value;

        if (updateSeekBar) {

            // The bar shows the nearest listed step at or above the value: 1050 maps to index 35,
            // the 1100 step. Values over 3000 give index 55, which is capped at 54.
            mSeekBar.setProgress(Math.max(0, Math.min(convertMillisToIndex(value), mSeekBar.getMax())));

        }


        mLabel.setText(getResources().getString(R.string.time_millis, getValue()));

        // The forwarded listener receives the value in milliseconds as its progress argument, not
        // the bar's index.
        if (mOnSeekBarChangeListener != null)
            mOnSeekBarChangeListener.onProgressChanged(mSeekBar, mValue, fromUser);

    }

    /**
     * Clamps the index into the list's range before reading it.
     */
    private int convertIndexToMillis(int index) {

        if (index < 0) index = 0;
        if (index >= VALUES.length) index = VALUES.length - 1;

        return VALUES[index];

    }

    private int convertMillisToIndex(int millis) {

        int index = Arrays.binarySearch(VALUES, millis);
        return index < 0 ? -index - 1 : index;

    }

    /**
     * The picker is seeded with the current value; OK writes its total back through setMillis,
     * which clamps it and moves the bar, while Cancel keeps the value.
     */
    private void editMillis() {

        final MillisPicker picker = new MillisPicker(getContext());
        picker.setMaxValue((int) Math.ceil(mMaxValue / 1000));
        picker.setValue(mValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(picker);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                setMillis((int) picker.getValue(), true, true);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();

    }

    /**
     * The current value is set again so it is clamped to the new maximum and the bar and label
     * follow it.
     */
    public void setMaxValue(int maxValue) {

        mMaxValue = maxValue;
        setValue(getValue());

    }

}
