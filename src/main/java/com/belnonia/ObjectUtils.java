package com.belnonia;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * A helper class for various utility methods for object manipulation.
 */
public final class ObjectUtils
{
  private ObjectUtils()
  {
    // prevent instantiating this
  }

  /**
   * Determines whether the two given objects are equal, or are both {@code null}.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static boolean equals(@Nullable Object a, @Nullable Object b)
  {
    // The identity check covers two nulls and the same instance without calling equals().
    return a == b || (a != null && b != null && a.equals(b));
  }

  /**
   * Copies all elements from the {@code source} array to the {@code target} array.
   *
   * @deprecated Use {@link com.belnonia.EnumerableUtils#copy(Object[], Object[])}
   */
  @SuppressWarnings("unused")
  @Deprecated
  @NonNull
  public static <U, T extends U> T[] copyArray(@NonNull U[] source, @NonNull T[] target)
  {
    return EnumerableUtils.copy(source, target);
  }

  /**
   * Returns {@code value} if it is not {@code null}, otherwise {@code other}
   * @param value The value to return if it is not {@code null}
   * @param other The value to return if {@code value} is {@code null}
   * @return {@code value} if it is not {@code null}, otherwise {@code other}
   */
  public static <T> T coalesce(T value, T other)
  {
    // Only null is replaced. An empty string is returned as is, unlike coalesceString.
    return value == null ? other : value;
  }

  /**
   * Returns the first value that is not {@code null}.
   * @param first The first value in the list of things to coalesce
   * @param other The second value in the list of things to coalesce
   * @param values Any number of elements to include in the {@code coalesce()} operation. Passed inline.
   * @return The first value that is not {@code null}, starting at most to the left
   */
  @SuppressWarnings({"RedundantTypeArguments", "UnusedDeclaration"})
  @SafeVarargs
  public static <T> T coalesce(T first, T other, T... values)
  {
    // Arguments are checked left to right. The result is null only if every argument, including
    // all of values, is null.
    if(first != null) return first;
    if(other != null) return other;
    // values is an empty array when no extra arguments are given. An explicit null array makes
    // this loop throw.
    for(T item : values)
    {
      if(item != null) return item;
    }
    return null;
  }

  /**
   * Returns the first value that is not empty. Automatically treats {@code null} as empty. Useful for coalescing Strings.
   * @param first The first value in the list of things to coalesce
   * @param other The second value in the list of things to coalesce
   * @param values Any number of elements to include in the {@code coalesce()} operation. Passed inline.
   * @return The first value that is not empty, starting at most to the left
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public static String coalesceString(String first, String other, String... values)
  {
    // TextUtils.isEmpty treats null and "" as empty. A string of spaces counts as non-empty and is
    // returned.
    if(!TextUtils.isEmpty(first)) return first;
    if(!TextUtils.isEmpty(other)) return other;
    for(String item : values)
    {
      if(!TextUtils.isEmpty(item)) return item;
    }
    // All arguments empty gives null, not "": coalesceString("", "") returns null.
    return null;
  }
}
