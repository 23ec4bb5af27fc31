/*
 * Keeps the most recently constructed instance in a static field for global lookup.
 */
package com.belnonia;

public abstract class Application extends android.app.Application {
    private static Application mLastInstance;

    public Application() {
        mLastInstance = this;
    }

    public static Application getLastInstance() {
        return mLastInstance;
    }
}
