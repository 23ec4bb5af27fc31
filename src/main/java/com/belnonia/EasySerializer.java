/*
 * Writes one Serializable object to a private app file through Java object streams, and reads it
 * back. serialize encodes the whole object into memory first and only then opens the file, so a
 * failure while encoding never touches the existing file. deserialize returns null when the file
 * is absent, holds null, or cannot be read. Failures in either direction go to a replaceable error
 * listener, which by default logs a warning.
 */
package com.belnonia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class EasySerializer<T extends Serializable> {
    private SerializationErrorListener mErrorListener = new SerializationErrorListener() {
        @Override
        public void onSerializationError(@NonNull String filename, @NonNull Throwable t) {
            Log.w("serialization", "Unable to serialize to file " + filename, t);
        }

        @Override
        public void onDeserializationError(@NonNull String filename, @NonNull Throwable t) {
            Log.w("serialization", "Unable to deserialize from file " + filename, t);
        }
    };

    public boolean serialize(@NonNull final Context context, @NonNull final String file, @Nullable final T object) {
        OutputStream out = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteArrayOutputStream);
            ((ObjectOutputStream)out).writeObject(object);
            // Closing the object stream flushes its buffered data into the byte array, so the
            // bytes are complete before the file is opened.
            StreamUtils.closeQuietly(out);
            out = context.openFileOutput(file, Context.MODE_PRIVATE);
            byteArrayOutputStream.writeTo(out);
        }
        catch (IOException ex) {
            logSerializationError(file, ex);
            return false;
        }
        finally {
            // By now out holds the file stream, or the object stream if encoding failed, so
            // whichever was opened last is closed.
            StreamUtils.closeQuietly(out);
        }
        return true;
    }

    @Nullable
    public T deserialize(@NonNull Context context, @NonNull String file) {
        ValidationUtils.notNull(context, "context");
        ValidationUtils.notNull(file, "file");
        ObjectInputStream objectInputStream = null;
        try {
            // A missing file is not treated as an error: nothing is reported and null is returned.
            if (context.getFileStreamPath(file).exists()) {
                objectInputStream = new ObjectInputStream(context.openFileInput(file));
                final Object readObject = objectInputStream.readObject();
                // A file that holds a serialized null also yields null.
                if (readObject != null)
                    return (T) readObject;
            }
        }
        catch (ClassCastException | ClassNotFoundException | IOException ex) {
            logDeserializationError(file, ex);
        }
        finally {
            StreamUtils.closeQuietly(objectInputStream);
        }
        return null;
    }

    private void logSerializationError(final String fileName, final Throwable t) {
        // Passing null to setErrorListener turns error reporting off entirely.
        if (mErrorListener != null) {
            mErrorListener.onSerializationError(fileName, t);
        }
    }

    private void logDeserializationError(final String fileName, final Throwable t) {
        if (mErrorListener != null) {
            mErrorListener.onDeserializationError(fileName, t);
        }
    }

    public void setErrorListener(SerializationErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public interface SerializationErrorListener {
        void onSerializationError(@NonNull String filename, @NonNull Throwable t);
        void onDeserializationError(@NonNull String filename, @NonNull Throwable t);
    }
}
