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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A caching wrapper for an {@link java.util.ArrayList} stored in a file in the application's data directory.
 * @param <T> The type of element to be stored in the {@code ArrayList}.
 */
public class FileBoundSerializableList<T extends Serializable> implements BoundSerializable<ArrayList<T>>
{
  private final Context mContext;
  private final EasySerializer<ArrayList<T>> mSerializer;
  private final String mFile;
  /**
   * Null means not loaded yet. getInstance() fills it from the file, or with an empty list, so it
   * stays non-null until invalidate() or delete() clears it.
   */
  private ArrayList<T> mCachedObject;

  /**
   * Create a new caching wrapper for an {@link ArrayList} stored in the given file
   * @param context The app context, used for file I/O
   * @param file The name of the file in the app's data directory that stores the {@code ArrayList}
   */
  @SuppressWarnings("unchecked")
  public FileBoundSerializableList(@NonNull Context context, @NonNull String file)
  {
    mContext = context;
    mFile = file;
    mSerializer = new EasySerializer<ArrayList<T>>();
  }

  /**
   * Removes only the file. The cached list is not cleared, so getInstance() keeps returning it
   * until invalidate() is called.
   */
  public boolean delete()
  {
    return new File(mContext.getFilesDir(), mFile).delete();
  }

  @Override
  @NonNull
  public ArrayList<T> getInstance()
  {
    if(mCachedObject != null)
    {
      return mCachedObject;
    }
    else
    {
      // A null result, for instance a missing or unreadable file, falls through to a new empty
      // list. That list is cached but not written until save().
      mCachedObject = mSerializer.deserialize(mContext, mFile);
      if(mCachedObject != null)
      {
        return mCachedObject;
      }
      else
      {
        mCachedObject = createNew();
        return mCachedObject;
      }
    }
  }

  @Override
  public void invalidate()
  {
    mCachedObject = null;
  }

  @Override
  @NonNull
  public ArrayList<T> newInstance()
  {
    mCachedObject = createNew();
    save();
    return mCachedObject;
  }

  @Override
  public boolean save()
  {
    // Uses getInstance(), so saving with nothing cached first reads the file, and writes an empty
    // list if none exists.
    return mSerializer.serialize(mContext, mFile, getInstance());
  }

  public boolean save(@NonNull File file)
  {
    OutputStream out = null;

    try
    {
      // serialize to an in-memory byte stream first, then write it to the file
      ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
      out = new ObjectOutputStream(tempStream);
      ((ObjectOutputStream)out).writeObject(getInstance());
      StreamUtils.closeQuietly(out);

      // The file is opened only after writeObject succeeded, so a failed serialization leaves an
      // existing file as it was.
      out = new FileOutputStream(file);
      tempStream.writeTo(out);
      return true;
    }
    catch(IOException ignored) {}
    finally
    {
      StreamUtils.closeQuietly(out);
    }

    return false;
  }

  public boolean load(@NonNull File file)
  {
    ObjectInputStream stream = null;
    try
    {
      // A missing file, a stored object that is not an ArrayList, or a null read returns false and
      // leaves the cache unchanged. Element types are not checked by the cast.
      if(file.exists())
      {
        stream = new ObjectInputStream(new FileInputStream(file));
        Object obj = stream.readObject();
        if(obj != null)
        {
          // Loading also writes the list to the bound file through set().
          return set((ArrayList<T>)obj);
        }
      }
    }
    catch(ClassCastException ignored) {}
    catch(ClassNotFoundException ignored) {}
    catch(IOException ignored) {}
    finally
    {
      StreamUtils.closeQuietly(stream);
    }
    return false;
  }

  @Override
  public boolean set(@NonNull ArrayList<T> obj)
  {
    mCachedObject = obj;
    return save();
  }

  public boolean set(@NonNull List<T> obj)
  {
    // Copies into a new ArrayList, so later changes to the caller's list do not reach the cache.
    return set(new ArrayList<T>(obj));
  }

  @SuppressWarnings("unused")
  public boolean set(@NonNull T[] obj)
  {
    return set(Arrays.asList(obj));
  }

  /**
   * @see com.belnonia.EasySerializer#setErrorListener(com.belnonia.EasySerializer.SerializationErrorListener)
   */
  @SuppressWarnings("UnusedDeclaration")
  public void setErrorListener(EasySerializer.SerializationErrorListener l)
  {
    mSerializer.setErrorListener(l);
  }

  /**
   * Checks if the bound object has been saved to storage.
   */
  public boolean exists()
  {
    return new File(mContext.getFilesDir(), mFile).exists();
  }

  @NonNull
  private ArrayList<T> createNew()
  {
    return new ArrayList<T>();
  }
}
