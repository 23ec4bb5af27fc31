/*
 * Binds one Serializable object to a named file in the app's private files directory and keeps the
 * last object read or set in memory. getInstance serves that copy; failing that, it deserializes
 * the file through EasySerializer, and failing that, it builds a new object with the class's
 * no-argument constructor. set and newInstance replace the copy and write it at once. invalidate
 * only drops the copy, so the next getInstance rereads the file. load and save with an explicit
 * File copy the object in from or out to any path without reporting errors.
 */
package com.belnonia;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FileBoundSerializable<T extends Serializable> implements BoundSerializable<T> {
    private final Class<T> mClass;
    private final Context mContext;
    private final String mFile;
    private final EasySerializer<T> mSerializer;
    private T mCachedObject;

    public FileBoundSerializable(@NonNull final Class<T> clazz,
                                 @NonNull final Context context,
                                 @NonNull final String file) {
        mClass = clazz;
        mContext = context;
        mFile = file;
        mSerializer = new EasySerializer<>();
    }

    public boolean delete() {
        return new File(mContext.getFilesDir(), mFile).delete();
    }

    @NonNull
    @Override
    public T getInstance() {
        if (mCachedObject != null)
            return mCachedObject;

        mCachedObject = mSerializer.deserialize(mContext, mFile);
        if (mCachedObject != null)
            return mCachedObject;
        // A created default is cached but not written; only save, set or newInstance put it on
        // disk.
        mCachedObject = createNew();
        return mCachedObject;
    }

    @Override
    public void invalidate() {
        mCachedObject = null;
    }

    @NonNull
    @Override
    public T newInstance() {
        mCachedObject = createNew();
        save();
        return mCachedObject;
    }

    @Override
    public boolean save() {
        // With nothing cached and no readable file, this writes a freshly created default object.
        return mSerializer.serialize(mContext, mFile, getInstance());
    }

    public boolean load(@NonNull final File file) {
        ObjectInputStream objectInputStream = null;
        try {
            if (file.exists()) {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                final Object readObject = objectInputStream.readObject();
                // Goes through set, so a successfully read object becomes the cached copy and is
                // also written to this binding's own file.
                if (readObject != null)
                    return set((T)readObject);
            }
        }
        catch (ClassCastException | ClassNotFoundException | IOException ignored) {
        }
        finally {
            StreamUtils.closeQuietly(objectInputStream);
        }
        return false;
    }

    public boolean save(@NonNull final File file) {
        OutputStream out = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteArrayOutputStream);
            ((ObjectOutputStream)out).writeObject(getInstance());
            StreamUtils.closeQuietly(out);
            out = new FileOutputStream(file);
            byteArrayOutputStream.writeTo(out);
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            StreamUtils.closeQuietly(out);
        }
        return true;
    }

    @Override
    public boolean set(@NonNull T obj) {
        mCachedObject = obj;
        return save();
    }

    public void setErrorListener(EasySerializer.SerializationErrorListener errorListener) {
        mSerializer.setErrorListener(errorListener);
    }

    public boolean exists() {
        return new File(mContext.getFilesDir(), mFile).exists();
    }

    private T createNew() {
        try {
            // Needs an accessible no-argument constructor; any failure is rethrown as
            // IllegalArgumentException.
            return mClass.newInstance();
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Unable to create a new instance of " + mClass.getName(), ex);
        }
    }
}
