/*
 * Presents a set of per-item files as a java.util.Collection. Each item is serialized to its own
 * private app file named from a fixed prefix, the fileBase and the item's hashCode, which serves
 * as its id. A map keeps one FileBoundSerializable per id so repeated reads use its in-memory
 * copy; remove drops the entry for its id and clear drops all of them, while invalidate drops
 * entries without touching files. Size, emptiness, iteration and array conversion list the files
 * on disk on every call, while contains also consults the map. Saving to or loading from an
 * external file goes through a temporary FileBoundSerializableList.
 */
package com.belnonia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileArrayBoundSerializable<T extends Serializable> implements java.util.Collection<T> {
    private static final String FILE_PREFIX = "FABS";

    private final Context mContext;
    private final Class<T> mClazz;
    /**
     * Serializers keyed by item id; an entry stays here after its file is deleted, unless it is
     * invalidated or removed through this class.
     */
    private final Map<Integer, FileBoundSerializable<T>> mCache;
    private final String mFilePrefix;
    private final FileFilter mFileFilter;
    @Nullable
    private EasySerializer.SerializationErrorListener mErrorListener;

    public FileArrayBoundSerializable(@NonNull final Class<T> clazz,
                                      @NonNull final Context context,
                                      @NonNull final String fileBase) {
        mClazz = clazz;
        mContext = context;
        mCache = new HashMap<>();
        // For fileBase "notes" and id 42, the file is named FABS.notes.42.
        mFilePrefix = String.format("%s.%s.", FILE_PREFIX, fileBase);
        mFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().startsWith(mFilePrefix);
            }
        };
    }

    /**
     * Sets the error listener for all contained serializers.
     */
    public void setErrorListener(@Nullable final EasySerializer.SerializationErrorListener errorListener) {
        // Only a changed listener is pushed to the cached serializers; serializers created later
        // receive it in getSerializer.
        if (mErrorListener != errorListener) {
            mErrorListener = errorListener;
            for (final FileBoundSerializable<T> v : mCache.values()) {
                v.setErrorListener(mErrorListener);
            }
        }
    }

    @Nullable
    public T get(final int id) {
        T result = null;
        if (contains(id)) {
            result = getSerializer(id).getInstance();
            // A read failure makes getInstance hand back a new default object whose hashCode
            // generally differs from id. This check reports that case and returns null instead.
            if (getItemId(result) != id) {
                if (mErrorListener!= null) {
                    mErrorListener.onDeserializationError(
                            getFileName(id),
                            new RuntimeException("File ID does not match instance ID."));
                }
                result = null;
            }
        }
        return result;
    }

    @NonNull
    public T getOrCreate(final int id) {
        // Unlike get, this does not return null: a missing or unreadable file gives a new default
        // instance, which is cached in memory but not written.
        return getSerializer(id).getInstance();
    }

    @NonNull
    public Collection<T> getAll() {
        final File[] allFiles = getAllFiles();
        // Oldest saved first.
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        final ArrayList<T> result = new ArrayList<>(allFiles.length);
        for (final File file : allFiles) {
            try {
                // The id is the text after the last dot. A suffix that is not a number is reported
                // and skipped, and get drops any file whose object does not match its id.
                final T item = get(getItemId(file.getName()));
                if (item != null) {
                    result.add(item);
                }
            }
            catch (final NumberFormatException ex) {
                if (mErrorListener != null) {
                    mErrorListener.onDeserializationError(file.getName(), ex);
                }
            }
        }
        return result;
    }

    @Override
    public void clear() {
        for (final File file : getAllFiles()) {
            mContext.deleteFile(file.getName());
        }
        invalidate();
    }

    @Override
    public boolean contains(Object o) {
        // The runtime type check guards the cast to T; an object of any other type is reported as
        // absent.
        return o != null && mClazz.isAssignableFrom(o.getClass()) && contains((T)o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        boolean result = true;
        for (final Object item : collection) {
            if (!contains(item)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return getAll().iterator();
    }

    @Override
    public boolean remove(Object o) {
        return o != null && mClazz.isAssignableFrom(o.getClass()) && remove((T)o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        boolean result = false;
        for (final Object v : collection) {
            // Calling remove before testing result ensures every element is still removed after
            // result is already true.
            if (remove(v) || result) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        boolean result = false;
        // Iterating this walks a list that getAll builds before the loop starts, so deleting files
        // inside the loop does not disturb it.
        for (final Object item : this) {
            if (!collection.contains(item) && remove(item) || result) {
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int size() {
        // Counts matching files on disk, so unreadable or mismatched files count here even though
        // getAll skips them.
        return getAllFiles().length;
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return getAll().toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(@NonNull T1[] array) {
        return getAll().toArray(array);
    }

    public boolean save(@NonNull final T item) {
        final FileBoundSerializable<T> serializer = getSerializer(getItemId(item));
        // Only overwrites an item whose file already exists; add is the call that creates new
        // files.
        return serializer.exists() && serializer.set(item);
    }

    public boolean save(@NonNull final File file) {
        FileBoundSerializableList<T> tempList = null;
        try {
            final String tempListFilename = getFileName(hashCode());
            //  Copy the entire list into a tempList and then save it using that object.
            tempList = new FileBoundSerializableList<>(mContext, tempListFilename);
            tempList.getInstance().addAll(this);
            return tempList.save(file);
        }
        finally {
            if (tempList != null) {
                // The temporary list is deleted in finally, whatever the outcome of the save.
                tempList.delete();
            }
        }
    }

    public boolean load(@NonNull final File file) {
        FileBoundSerializableList<T> tempList = null;
        try {
            final String tempListFilename = getFileName(hashCode());
            tempList = new FileBoundSerializableList<>(mContext, tempListFilename);
            // addAll runs only if the load succeeded, and it returns true if at least one loaded
            // item was written.
            return tempList.load(file) && this.addAll(tempList.getInstance());
        }
        finally {
            if (tempList != null) {
                tempList.delete();
            }
        }
    }

    public boolean add(final int id) {
        // Writes this id's current instance, which is a new default object when neither a file nor
        // a cached copy exists.
        return getSerializer(id).save();
    }

    @Override
    public boolean add(@NonNull final T item) {
        // The item's hashCode picks the file, so two items with equal hash codes share one file
        // and the later add overwrites the earlier one.
        return getSerializer(getItemId(item)).set(item);
    }

    @Override
    public boolean addAll(@NonNull final Collection<? extends T> collection) {
        boolean result = false;
        for (final T item : collection) {
            if (add(item)) {
                result = true;
            }
        }
        return result;
    }

    public boolean remove(final int id) {
        final String filename = getFileName(id);
        // The cache entry is dropped first so that a later contains or get cannot be answered from
        // memory once the file is gone.
        invalidate(id);
        return mContext.deleteFile(filename);
    }

    public boolean remove(@NonNull final T object) {
        return remove(getItemId(object));
    }

    public boolean contains(@NonNull final T object) {
        return contains(getItemId(object));
    }

    public boolean contains(final int id) {
        // A cached serializer counts as present even before its file is written, for example right
        // after getOrCreate.
        return mCache.containsKey(id) || new File(mContext.getFilesDir(), getFileName(id)).exists();
    }

    public void invalidate() {
        mCache.clear();
    }

    public void invalidate(final int id) {
        mCache.remove(id);
    }

    @NonNull
    private String getFileName(final int id) {
        return mFilePrefix + id;
    }

    private int getItemId(@NonNull final String filename) throws NumberFormatException {
        final int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex == -1)
            throw new NumberFormatException("Invalid file name - no item ID found.");
        // FABS.notes.42 parses to 42, and FABS.notes.-7 parses to -7.
        return Integer.parseInt(filename.substring(lastDotIndex + 1));
    }

    private int getItemId(@NonNull final T item) {
        return item.hashCode();
    }

    @NonNull
    private File[] getAllFiles() {
        // listFiles returns null when the directory cannot be listed, and that null is replaced by
        // an empty array.
        return ObjectUtils.coalesce(mContext.getFilesDir().listFiles(mFileFilter), new File[0]);
    }

    @NonNull
    private FileBoundSerializable<T> getSerializer(final int id) {
        return getSerializer(id, true);
    }

    @NonNull
    private FileBoundSerializable<T> getSerializer(final int id, final boolean isOwned) {
        FileBoundSerializable<T> item = mCache.get(id);
        if (item == null) {
            item = new FileBoundSerializable<>(mClazz, mContext, getFileName(id));
            // With isOwned false, the serializer would be neither cached nor given the listener;
            // the only caller in this class passes true.
            if (isOwned) {
                item.setErrorListener(mErrorListener);
                mCache.put(id, item);
            }
        }
        return item;
    }
}
