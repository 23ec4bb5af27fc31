/*
 * Receives a non-null collection of media of a single Media subtype in one call.
 */
package com.belnonia.hyperion;

import android.support.annotation.NonNull;

import java.util.Collection;

public interface MediaCallback<T extends Media> {
    void onResult(@NonNull Collection<T> media);
}
