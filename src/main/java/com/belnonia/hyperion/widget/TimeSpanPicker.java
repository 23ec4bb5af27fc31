package com.belnonia.hyperion.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.belnonia.hyperion.R;

/**
 * Three NumberPickers for hours, minutes and seconds that together enter a duration, which is read
 * and written in milliseconds. The minute and second wheels wrap between 0 and 59, and their
 * listeners carry into the next larger unit on wrap, so scrolling past 59 seconds advances the
 * minute and going below 0 borrows from it. The hours wheel does not wrap and starts capped at
 * 9999, which setMaxValue can change. commitEdits clears focus so typed text is applied before the
 * value is read.
 */
public class TimeSpanPicker extends FrameLayout
{
	private NumberPicker mHours;
	private NumberPicker mMinutes;
	private NumberPicker mSeconds;

	/**
	 * Zero-pads minutes and seconds to two digits, so 5 shows as 05; hours has no formatter and
	 * shows plainly.
	 */
	private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter()
	{
		@Override
		public String format(int value)
		{
			return String.format("%02d", value);
		}
	};

	public TimeSpanPicker(Context context)
	{
		super(context);
		init();
	}

	public TimeSpanPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TimeSpanPicker(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.timespan_picker, this);
		mHours = (NumberPicker)findViewById(R.id.hours);
		mMinutes = (NumberPicker)findViewById(R.id.minutes);
		mSeconds = (NumberPicker)findViewById(R.id.seconds);

		mHours.setMinValue(0);
		mHours.setMaxValue(9999);
		mHours.setWrapSelectorWheel(false);

		mMinutes.setMinValue(0);
		mMinutes.setMaxValue(59);
		mMinutes.setWrapSelectorWheel(true);
		mMinutes.setFormatter(mFormatter);
		mMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Moving the wheel forward from 59 to 0 adds an hour; moving back from 0 to 59
				// removes one only while hours are above 0, so hours never go negative.
				if (oldVal == 59 && newVal == 0)
				{
					mHours.setValue(getHours() + 1);
				}
				if (oldVal == 0 && newVal == 59 && getHours() > 0)
				{
					mHours.setValue(getHours() - 1);
				}
			}
		});

		mSeconds.setMinValue(0);
		mSeconds.setMaxValue(59);
		mSeconds.setWrapSelectorWheel(true);
		mSeconds.setFormatter(mFormatter);
		mSeconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// When the seconds wheel wraps, the minutes change the same way, borrowing only
				// while minutes are above 0. Minutes set here wrap without their listener, so a
				// carry past 59 minutes adds the hour here.
				if (oldVal == 59 && newVal == 0)
				{
					if (getMinutes() == 59)
					{
						mHours.setValue(getHours() + 1);
					}
					mMinutes.setValue(getMinutes() + 1);
				}
				if (oldVal == 0 && newVal == 59 && getMinutes() > 0)
				{
					mMinutes.setValue(getMinutes() - 1);
				}
			}
		});
	}

	public void commitEdits()
	{
		// Clearing focus makes a picker that is being typed into apply its text, so this should
		// run before reading getValue.
		if (mHours.hasFocus()) { mHours.clearFocus(); }
		if (mMinutes.hasFocus()) { mMinutes.clearFocus(); }
		if (mSeconds.hasFocus()) { mSeconds.clearFocus(); }
	}

	public void setMaxValue(int hours)
	{
		mHours.setMaxValue(hours);
	}

	public int getHours()
	{
		return mHours.getValue();
	}

	public int getMinutes()
	{
		return mMinutes.getValue();
	}

	public int getSeconds()
	{
		return mSeconds.getValue();
	}

	public long getValue()
	{
		// Example: 1 h 2 min 3 s is 3723 seconds and gives 3723000; the 60L factors make the
		// arithmetic long so large hour counts do not overflow int.
		return (getHours() * 60L * 60L + getMinutes() * 60 + getSeconds()) * 1000l;
	}

	public void setValue(long millis)
	{
		// Rounds to the nearest whole second and lets the three-value overload split it; 90500 ms
		// rounds 90.5 to 91 seconds, shown as 1 min 31 s.
		setValue(0, 0, Math.round(millis / 1000.0));
	}

	public void setValue(long hours, long min, long sec)
	{
		// Only values above 59 are split; casting the division truncates. Example: 3725 seconds
		// adds 62 minutes and leaves 5 seconds, then 62 minutes adds 1 hour and leaves 2.
		if (sec > 59)
		{
			min += (long)(sec / 60.0);
			sec %= 60;
		}
		if (min > 59)
		{
			hours += (long)(min / 60.0);
			min %= 60;
		}
		mHours.setValue((int)hours);
		mMinutes.setValue((int)min);
		mSeconds.setValue((int)sec);
	}
}
