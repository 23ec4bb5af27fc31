package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for com.google.firebase.crash.FirebaseCrash (firebase-crash, no longer served by any
 * registry): crash reports and their log lines go to the device log.
 */
public class FirebaseCrash
{
    private static final String LOG_TAG = "FirebaseCrash";

    public static void logcat(int priority, String tag, String message)
    {
        Log.println(priority, tag, message);
    }

    public static void log(String message)
    {
        Log.i(LOG_TAG, message);
    }

    public static void report(Throwable throwable)
    {
        Log.e(LOG_TAG, "Reported", throwable);
    }
}
