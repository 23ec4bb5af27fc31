/*
 * Ways of setting animation speed. fromValue maps stored integers 0 to 3 onto the constants in
 * declaration order, and toString gives a display name.
 */
package com.belnonia.hyperion;

import android.support.annotation.NonNull;

import com.belnonia.EnumUtils;

public enum SpeedMode
{
	CUSTOM_DELAY,
	FIXED_FRAMERATE,
	FIXED_DELAY,
	FIXED_DURATION;

	public static @NonNull SpeedMode fromValue(int i)
	{
		switch (i)
		{
			case 0:
				return CUSTOM_DELAY;
			case 1:
				return FIXED_FRAMERATE;
			case 2:
				return FIXED_DELAY;
			case 3:
				return FIXED_DURATION;
			default:
				// Any other integer throws rather than falling back to a default.
				throw new IllegalArgumentException("No such enum value.");
		}
	}

	@Override
	public String toString()
	{
		return EnumUtils.getEnumDisplayName(this);
	}
}
