package com.belnonia.hyperion.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.Toast;

public class HyperionToast
{
    /**
     * Displays toasts in the middle of the screen.
     * @param context Context.
     * @param text The text to display.
     * @param longDelay If the delay will be long.
     */
    public static void show(@NonNull Context context, @NonNull CharSequence text, boolean longDelay)
    {
        Toast toast = createToast(context, text, longDelay);
        // Centering overrides the default toast position that showLow keeps.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Displays toasts just above the bottom of the screen.
     * @param context Context.
     * @param text The text to display.
     * @param longDelay If the delay will be long.
     */
    public static void showLow(@NonNull Context context, @NonNull CharSequence text, boolean longDelay)
    {
        Toast toast = createToast(context, text, longDelay);
        // No gravity is set here, so the platform's default toast placement applies.
        toast.show();
    }

    private static Toast createToast(@NonNull Context context, @NonNull CharSequence text, boolean longDelay)
    {
        // longDelay picks LENGTH_LONG, otherwise LENGTH_SHORT. The exact duration of each is left
        // to the platform.
        return Toast.makeText(context, text, longDelay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
