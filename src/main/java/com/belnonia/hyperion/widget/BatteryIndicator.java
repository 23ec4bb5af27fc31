/*
 * Shows a battery icon in a child ImageView chosen from the system battery broadcast. The receiver
 * is registered when the view is attached to a window and unregistered when it detaches, and the
 * sticky intent returned by registration sets the first icon. Later battery, power-connected and
 * power-disconnected broadcasts update the icon through the same update method.
 */
package com.belnonia.hyperion.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnonia.hyperion.R;

public class BatteryIndicator extends FrameLayout {

    private ImageView mIcon;

    /**
     * Created once in init and reused across attach and detach cycles.
     */
    private Receiver mReceiver;

    public BatteryIndicator(Context context) {
        super(context);

        init();
    }

    public BatteryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BatteryIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mReceiver = new Receiver();

        mIcon = new ImageView(getContext());
        addView(mIcon);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // Registration returns the current sticky battery intent, or null if none exists, which
        // update handles.
        Intent battery = getContext().registerReceiver(mReceiver, ifilter);
        update(battery);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before super so the receiver stops updating the icon once the view is
        // detached.
        getContext().unregisterReceiver(mReceiver);

        super.onDetachedFromWindow();
    }

    /**
     * Charging or full shows the charging icon whatever the level; otherwise level over scale
     * picks a band, so level 25 of 100 gives 0.25 and the low icon. A null intent or missing
     * extras keep the half icon.
     */
    private void update(@Nullable Intent intent) {
        int src = R.drawable.ic_battery_half;

        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                src = R.drawable.ic_battery_charging;
            } else {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // scale > 0 also keeps the division from dividing by zero.
                if (level != -1 && scale > 0) {
                    float perc = (float)level / (float)scale;

                    if (perc < 0.05f) {
                        src = R.drawable.ic_battery_empty;
                    } else if (perc < 0.3f) {
                        src = R.drawable.ic_battery_low;
                    } else if (perc < 0.7f) {
                        src = R.drawable.ic_battery_half;
                    } else if (perc < 0.9f) {
                        src = R.drawable.ic_battery_most;
                    } else {
                        src = R.drawable.ic_battery_full;
                    }
                }
            }
        }

        mIcon.setImageResource(src);
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Power connected and disconnected carry no battery extras, so the sticky battery
            // state is read for them.
            update(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ? intent
                    : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
    }
}
