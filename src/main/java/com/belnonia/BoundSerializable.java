package com.belnonia;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Manages a reference to a serializable
 */
public interface BoundSerializable<T extends Serializable> {
    /**
     * Deletes the contents of the reference and returns a new instance.
     * @return A new instance of {@link T}
     */
    @NonNull
    T newInstance();

    /**
     * Gets the object being referenced.  This will return the entire object.  If there is an error
     * retrieving the object, a new instance is created and returned.
     * @return the object being referenced.
     */
    @NonNull
    T getInstance();

    /**
     * Invalidates the in-memory cache; forces the next read to be from the serialized data.
     */
    void invalidate();

    /**
     * Sets the object being referenced.  This will set the entire object.
     * @param obj The object to use for set.
     */
    boolean set(@NonNull T obj);

    /**
     * Saves the object being referenced to a file.
     * @return True if the save succeded, false otherwise.
     */
    boolean save();
}
