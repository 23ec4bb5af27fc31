package com.belnonia;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an Android {@link android.content.res.Resources} string array as a map. The keys
 * and values are separated by a special character that is specified by the creator of the
 * {@code StringResourceMap}.
 */
@SuppressWarnings("unused")
public class StringResourceMap
{
  private final Map<String,String> mMap = new HashMap<String, String>();

  /**
   * Creates a {@code StringResourceMap} from a string array of keys and values. The separator
   * character is assumed to be the {@code |} character.
   * @param arrayId The id of an Android string array, formatted as described by the class summary
   */
  public StringResourceMap(@NonNull Context context, int arrayId)
  {
    this(context, arrayId, '|');
  }

  /**
   * Creates a {@code StringResourceMap} from a string array of keys and values.
   * @param arrayId The id of an Android string array, formatted as described by the class summary
   * @param separator The character that is used to separate the keys and values in the resource array
   */
  public StringResourceMap(@NonNull Context context, int arrayId, char separator)
  {
    String[] map = context.getResources().getStringArray(arrayId);
    for(String str : map)
    {
      // Splits at the first separator only, so "a|b|c" maps "a" to "b|c". Entries without a
      // separator are skipped.
      int idx = str.indexOf(separator);
      if(idx != -1)
      {
        // For a repeated key, the last entry in the array wins. Empty keys or values are stored as
        // given.
        mMap.put(str.substring(0, idx), str.substring(idx + 1));
      }
    }
  }

  /**
   * Returns the string that is associated with the specified key, or the key itself if
   * it wasn't found in the map. This method never returns {@code null}.
   * @param key The key to look up in the map
   * @return The string that is associated with the specified key
   */
  @SuppressWarnings("SameReturnValue")
  @NonNull
  public String getString(@NonNull String key)
  {
    // Stored values are never null, so a missing key is the only case that returns the key itself.
    return ObjectUtils.coalesce(mMap.get(key), key);
  }

  /**
   * Returns the string that is associated with the specified key, or the default value if
   * it wasn't found in the map. This method never returns {@code null}.
   * @param key The key to look up in the map
   * @param defaultString A string to return if the key cannot be found in the map
   * @return The string that is associated with the specified key, or the default value
   * if the key cannot be found.
   */
  @SuppressWarnings("unused")
  @NonNull
  public String getString(@NonNull String key, @NonNull String defaultString)
  {
    return ObjectUtils.coalesce(mMap.get(key), defaultString);
  }
}
