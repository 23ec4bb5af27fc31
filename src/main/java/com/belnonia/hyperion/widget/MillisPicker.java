/*
 * Lets the user pick a duration as whole seconds plus a millisecond part chosen from a fixed list
 * of steps. The seconds wheel holds the seconds directly, 0 to 59 unless setMaxValue changes the
 * top, while the millis wheel holds an index into VALUES and shows each entry as three digits.
 * getValue joins the two as seconds times 1000 plus the listed value, and setValue splits a count
 * back into those parts.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.belnonia.hyperion.R;

import java.util.Arrays;

/**
 * A simple time picker for milliseconds.
 */

public class MillisPicker extends FrameLayout {

    /**
     * Must stay sorted ascending, because setValue finds entries with a binary search.
     */
    private static final int[] VALUES = new int[]{
            0, 10, 20, 30, 40, 50, 60, 70, 80, 90,
            100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300,
            350, 400, 450, 500, 550, 600, 650, 700, 750, 800, 850, 900, 950
    };

    private NumberPicker mSeconds;
    private NumberPicker mMillis;

    /**
     * Pads seconds to two digits, so 5 becomes "05".
     */
    private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {

            return String.format("%02d", value);

        }
    };
    private NumberPicker.Formatter mMillisFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {

            return String.format("%03d", value);

        }
    };

    public MillisPicker(Context context) {

        super(context);
        init();

    }

    public MillisPicker(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();

    }

    public MillisPicker(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();

    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.millis_picker, this);

        mSeconds = findViewById(R.id.seconds);
        mMillis = findViewById(R.id.millis);

        mSeconds.setMinValue(0);
        mSeconds.setMaxValue(59);
        mSeconds.setWrapSelectorWheel(true);
        mSeconds.setFormatter(mFormatter);

        //Milliseconds is limited to a list of predefined values
        String values[] = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {

            values[i] = mMillisFormatter.format(VALUES[i]);

        }

        mMillis.setMinValue(0);
        mMillis.setMaxValue(values.length - 1);
        // The wheel's values are the indexes 0 to 33, with the labels supplied as displayed
        // strings.
        mMillis.setDisplayedValues(values);
        mMillis.setWrapSelectorWheel(true);
        mMillis.setFormatter(mMillisFormatter);

        //The pickers don't wrap together, but if you wrap milliseconds, increment/decrement seconds
        mMillis.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Wrapping forward from 950 to 000 adds a second; wrapping back from 000 to 950
                // takes one away, but seconds never go below 0 nor above their maximum.
                if (oldVal == VALUES.length - 1 && newVal == 0) {

                    if (getSeconds() < mSeconds.getMaxValue()) mSeconds.setValue(getSeconds() + 1);

                }

                if (oldVal == 0 && newVal == VALUES.length - 1) {

                    if (getSeconds() > 0) mSeconds.setValue(getSeconds() - 1);

                }

            }

        });

    }

    /**
     * Sets only the top of the seconds wheel; the millisecond steps are unchanged.
     */
    public void setMaxValue(int seconds) {

        mSeconds.setMaxValue(seconds);

    }

    public int getSeconds() {

        return mSeconds.getValue();

    }

    public int getMillis() {

        return VALUES[mMillis.getValue()];

    }

    public long getValue() {

        return getSeconds() * 1000L + getMillis();

    }

    public void setValue(long millis) {

        setValue(0, millis);

    }

    public void setValue(long seconds, long millis) {

        // Whole seconds are carried out of larger millis. Example: setValue(0, 2340) gives floor 2
        // and remainder 340, so seconds become 2.
        if (millis > 999) {

            long remainder = millis % 1000;
            long floor = (long) (millis / 1000.0);

            seconds += floor;
            millis = remainder;

        }

        mSeconds.setValue((int) seconds);
        // A value not in the list takes the next larger entry: 340 is not found, binarySearch
        // returns -22, and the index becomes 21, which shows 350. Values above 950 would point
        // past the end, so the index is capped at the last entry.
        int index = Arrays.binarySearch(VALUES, (int) millis);
        mMillis.setValue(index < 0 ? Math.min(-index - 1, VALUES.length - 1) : index);

    }

    /**
     * Clearing focus from a picker that is being typed into makes it apply the typed text, so call
     * this before reading getValue after manual entry.
     */
    public void commitEdits() {
        if (mSeconds.hasFocus()) mSeconds.clearFocus();
        if (mMillis.hasFocus()) mMillis.clearFocus();
    }

}
