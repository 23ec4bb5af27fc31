/*
 * Thumbnail sizes for photo cards, each giving its pixel edge length for the current device.
 * MEDIUM and LARGE split the display's shorter side into more columns on larger tablets or
 * landscape screens, while DETAILED uses the fixed thumbnail_icon_size dimension.
 */
package com.belnonia.hyperion;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.WindowManager;

import com.belnonia.EnumUtils;
import com.belnonia.ViewUtils;

public enum PhotoCardThumbnailView {
    DETAILED,
    MEDIUM,
    LARGE;

    public int getSize(@NonNull Context context) {
        switch (this) {
            case LARGE:
            case MEDIUM: {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                @SuppressWarnings("deprecation")
                Display display = wm.getDefaultDisplay();
                int shorterSide = Math.min(display.getWidth(), display.getHeight());
                int divs;
                if (ViewUtils.isXLargeTablet(context)) {
                    // MEDIUM always uses one more division than LARGE on the same screen, so it is
                    // the smaller size.
                    divs = this == MEDIUM ? 4 : 3;
                } else if (ViewUtils.isLargeTablet(context)) {
                    divs = this == MEDIUM ? 3 : 2;
                } else if (ViewUtils.isLandscapeDisplay(context)) {
                    divs = this == MEDIUM ? 3 : 2;
                } else {
                    divs = this == MEDIUM ? 2 : 1;
                }
                // For example, a portrait phone with a 1080-pixel shorter side gets 540 for MEDIUM
                // and 1080 for LARGE.
                return (int) Math.floor(shorterSide / (float) divs);
            }

            default:
                return context.getResources().getDimensionPixelSize(R.dimen.thumbnail_icon_size);
        }
    }

    @Override
    public String toString() {
        return EnumUtils.getEnumDisplayName(this);
    }
}
