/*
 * Base activity that logs launches made through startActivity and startActivityForResult to
 * Firebase Analytics, can turn the back button into a jump to an earlier activity, and wraps
 * runtime permission requests with callbacks. checkPermission stores a callback under a request
 * code derived from its hash code, and onRequestPermissionsResult later looks that code up,
 * removes the entry and reports the first permission's outcome.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnonia.hyperion.HyperionApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class HyperionActivity extends AppCompatActivity
{
    /**
     * Evaluated per instance, so each subclass logs under its own simple class name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Pending permission callbacks keyed by request code; a later request with the same code
     * replaces the earlier callback.
     */
    private final Map<Integer, OnCheckPermissionResult> mCheckRequestCallbacks = new HashMap<>();

    @Override
    public void startActivity(Intent intent)
    {
        logLaunchNewActivity(intent);
        super.startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        Intent currentIntent = getIntent();
        // With a Class extra under this key, back brings that activity forward instead of
        // finishing this one, and the relaunch is logged through the overridden startActivity.
        if (currentIntent != null && currentIntent.hasExtra("com.belnonia.hyperion.EXTRA_REORDER_ON_FINISH"))
        {

            Intent reorderIntent = new Intent(this,
                              (Class) currentIntent.getSerializableExtra("com.belnonia.hyperion.EXTRA_REORDER_ON_FINISH"))
                              .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(reorderIntent);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        logLaunchNewActivity(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        OnCheckPermissionResult callbacks = mCheckRequestCallbacks.get(requestCode);
        // An empty grant array leaves the callback registered; only index 0 is read because
        // checkPermission requests one permission at a time.
        if (callbacks != null && grantResults.length > 0)
        {
            mCheckRequestCallbacks.remove(requestCode);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callbacks.onAccept(permissions[0]);
            else
                callbacks.onReject(permissions[0]);
        }

        // Still delegates so other handlers receive the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void logLaunchNewActivity(@NonNull Intent intent)
    {
        // Intents with no explicit component are not logged.
        if (intent.getComponent() != null && intent.getComponent().getClassName() != null)
        {
            FirebaseAnalytics analytics = HyperionApplication.getLastInstance().getAnalytics();
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("from_activity", getComponentName().getShortClassName());
            analyticsBundle.putString("activity", intent.getComponent().getShortClassName());
            analytics.logEvent("launched_activity", analyticsBundle);
        }
    }

    /**
     * Returns true at once if already granted, with no callback; false means onAccept or onReject
     * follows when a non-empty result arrives.
     */
    protected boolean checkPermission(@NonNull String want, @NonNull OnCheckPermissionResult onRequest)
    {
        if (ContextCompat.checkSelfPermission(this, want) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(LOG_TAG, "requesting permission " + want);
            // Keeps the low 16 bits, e.g. a hash of 0x12345678 gives request code 0x5678.
            final int requestCode = (onRequest.hashCode() & 0xffff); // for 16 bits
            mCheckRequestCallbacks.put(requestCode, onRequest);
            ActivityCompat.requestPermissions(this, new String[] {want}, requestCode);
            return false;
        }

        return true;
    }

    public interface OnCheckPermissionResult
    {
        /**
         * Called if the permission was received.
         * @param permission The permission name.
         */
        void onAccept(@NonNull String permission);

        /**
         * Called if the permission was rejected.
         * @param permission The permission name.
         */
        void onReject(@NonNull String permission);
    }
}
