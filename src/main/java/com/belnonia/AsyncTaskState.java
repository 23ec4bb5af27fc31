/*
 * Callback surface a running task uses to check cancellation and report messages and progress.
 */
package com.belnonia;

import android.support.annotation.Nullable;

public interface AsyncTaskState {
    boolean isCancelled();

    void publishMessage(@Nullable CharSequence message);

    void publishProgress(int current, int max);

    void publishSecondaryProgress(int current, int max);
}
