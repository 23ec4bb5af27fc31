package com.belnonia;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * A caching wrapper for {@link java.io.Serializable} objects stored in a {@link android.content.SharedPreferences} instance.
 * @param <T> The type of the object to be bound.
 */
@SuppressWarnings("unused")
public class PreferenceBoundSerializable<T extends Serializable> implements BoundSerializable<T>
{
  /**
   * Used only by createNew(), so T needs an accessible no-argument constructor.
   */
  private final Class<T> mClass;
  private final SharedPreferences mPreferences;
  @NonNull
  private final String mPreferenceName;
  @Nullable
  private T mCachedObject;

  /**
   * Create a new caching wrapper for an object stored in {@code preferences} and {@code preferenceName}
   * @param clazz The {@link java.lang.Class} of the object to be bound, used to construct a new instance if the pref object is null.
   * @param preferences A {@link android.content.SharedPreferences} instance to be used to store the serialized bound object
   * @param preferenceName The name of the preference to use for storing the bound object
   */
  public PreferenceBoundSerializable(@NonNull Class<T> clazz, @NonNull SharedPreferences preferences, @NonNull String preferenceName)
  {
    mClass = clazz;
    mPreferences = preferences;
    mPreferenceName = preferenceName;
  }

  /**
   * Convenience method for saving an object to a preference.
   * This method does not require a pre-existing {@code PreferenceBoundSerializable} instance
   *
   * @param edit An editor for the shared preferences to use
   * @param preferenceName The name of the shared preference to use
   * @param obj The object to serialize and save to the given preference
   * @return false if {@code obj} could not be serialized
   */
  public static <T extends Serializable> boolean save(@NonNull SharedPreferences.Editor edit, @NonNull String preferenceName, @Nullable T obj)
  {
    // Storing null removes the key from the preferences. A failed serialization writes nothing and
    // returns false, so the stored value stays.
    String data = obj == null ? null : serialize(obj);
    if(obj != null && data == null)
    {
      return false;
    }
    edit.putString(preferenceName, data);
    return true;
  }

  @Nullable
  public static <T extends Serializable> T load(@NonNull SharedPreferences preferences, @NonNull String preferenceName)
  {
    String data = preferences.getString(preferenceName, null);
    // A missing key, an empty string and undecodable data all return null, so callers cannot tell
    // them apart.
    if(!TextUtils.isEmpty(data))
    {
      return deserialize(data);
    }
    return null;
  }

  @Nullable
  private static <T extends Serializable> String serialize(@NonNull T obj)
  {
    OutputStream out = null;

    try
    {
      ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
      out = new ObjectOutputStream(tempStream);
      ((ObjectOutputStream)out).writeObject(obj);
      StreamUtils.closeQuietly(out);

      // Base64 turns the binary stream into text that a string preference can hold. deserialize()
      // decodes with the same flag.
      return Base64.encodeToString(tempStream.toByteArray(), Base64.DEFAULT);
    }
    catch(IOException ignored) {}
    finally
    {
      StreamUtils.closeQuietly(out);
    }

    return null;
  }

  @Nullable
  private static <T extends Serializable> T deserialize(@NonNull String data)
  {
    ObjectInputStream stream = null;
    try
    {
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
      Object obj = stream.readObject();
      // The cast is unchecked. A stored object of another type only fails where the caller uses it
      // as T.
      return obj != null ? (T)obj : null;
    }
    catch(OptionalDataException ignored) {}
    catch(StreamCorruptedException ignored) {}
    catch(IOException ignored) {}
    catch(ClassNotFoundException ignored) {}
    finally
    {
      StreamUtils.closeQuietly(stream);
    }
    return null;
  }

  @Override
  @NonNull
  public T getInstance()
  {
    if(mCachedObject != null)
    {
      return mCachedObject;
    }
    else
    {
      // A null from load is replaced by a fresh instance, which is cached but not committed until
      // save().
      mCachedObject = load(mPreferences, mPreferenceName);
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
  @NonNull
  public T newInstance()
  {
    mCachedObject = createNew();
    save();
    return mCachedObject;
  }

  @Override
  public boolean save()
  {
    SharedPreferences.Editor edit = mPreferences.edit();
    // Writes mCachedObject directly, not getInstance(). After invalidate() the cache is null, so
    // the preference is removed.
    // commit() writes synchronously and reports success, blocking the calling thread until the
    // write finishes.
    return save(edit, mPreferenceName, mCachedObject) && edit.commit();
  }

  @Override
  public void invalidate()
  {
    mCachedObject = null;
  }

  @Override
  public boolean set(@NonNull T obj)
  {
    mCachedObject = obj;
    return save();
  }

  @NonNull
  private T createNew()
  {
    try
    {
      return mClass.newInstance();
    }
    catch(Exception e)
    {
      // Any reflective failure, such as a missing no-argument constructor, surfaces as
      // IllegalArgumentException.
      throw new IllegalArgumentException("Unable to create a new instance of " + mClass.getName(), e);
    }
  }
}
