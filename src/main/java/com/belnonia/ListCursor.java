package com.belnonia;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * A simple Cursor implementation that binds a data set stored in a {@link java.util.List} to a database Cursor.
 * This serves as a helpful helper class if the source data does not originate in a database, but actions
 * still need to query data using Cursor objects.
 * <p/>
 * This implementation assumes a 1-column matrix.
 *
 * @param <T> The data type of the data set.
 */
@SuppressWarnings("unused")
public class ListCursor<T> extends AbstractCursor
{
  /**
   * Anything that is not null, a byte array or a number is reported as a string, including Boolean
   * and Character.
   */
  private static int getTypeOfObject(Object obj)
  {
    if(obj == null) return Cursor.FIELD_TYPE_NULL;
    else if(obj instanceof byte[]) return Cursor.FIELD_TYPE_BLOB;
    else if(obj instanceof Float || obj instanceof Double) return Cursor.FIELD_TYPE_FLOAT;
    else if(obj instanceof Long || obj instanceof Integer
      || obj instanceof Short || obj instanceof Byte) return Cursor.FIELD_TYPE_INTEGER;
    else return Cursor.FIELD_TYPE_STRING;
  }

  /**
   * Held by reference, so changes to the list change getCount() and the values read.
   */
  @NonNull
  private final List<T> mList;
  @NonNull
  private String mColumnName = "_id";

  public ListCursor(@NonNull List<T> list)
  {
    mList = list;
  }

  @NonNull
  @SuppressWarnings({"UnusedReturnValue", "SameReturnValue"})
  public String getColumnName()
  {
    return mColumnName;
  }

  public void setColumnName(@NonNull String columnName)
  {
    mColumnName = columnName;
  }

  @NonNull
  public List<T> getList()
  {
    return mList;
  }

  /**
   * Gets the element in the data set at the given index.
   *
   * @return The element at the given index. {@code null} is returned if the index is outside the set's range.
   */
  @Nullable
  @SuppressWarnings("SameReturnValue")
  public T get(int position)
  {
    // Out-of-range positions return null. moveToPosition also moves the cursor, so later getters
    // read this element.
    return moveToPosition(position) ? getCurrent() : null;
  }

  @Override
  public int getCount()
  {
    return mList.size();
  }

  @Override
  public String[] getColumnNames()
  {
    return new String[]{mColumnName};
  }

  @Override
  public String getString(int column)
  {
    validateColumn(column);
    T item = getCurrent();
    return item == null ? null : item.toString();
  }

  @Override
  public short getShort(int column)
  {
    validateColumn(column);
    return 0;
  }

  @Override
  public int getInt(int column)
  {
    validateColumn(column);
    T value = getCurrent();
    if(value == null) return 0;
    // Numbers are converted, not rounded: 3.9 gives 3.
    if(value instanceof Number) return ((Number)value).intValue();
    // Other values are parsed from toString(). "12" gives 12, and a non-numeric string throws
    // NumberFormatException.
    return Integer.parseInt(value.toString());
  }

  @Override
  public long getLong(int column)
  {
    validateColumn(column);
    T value = getCurrent();
    if(value == null) return 0;
    if(value instanceof Number) return ((Number)value).longValue();
    return Long.parseLong(value.toString());
  }

  @Override
  public float getFloat(int column)
  {
    validateColumn(column);
    T value = getCurrent();
    if(value == null) return 0;
    if(value instanceof Number) return ((Number)value).floatValue();
    return Float.parseFloat(value.toString());
  }

  @Override
  public double getDouble(int column)
  {
    validateColumn(column);
    T value = getCurrent();
    if(value == null) return 0;
    if(value instanceof Number) return ((Number)value).doubleValue();
    return Double.parseDouble(value.toString());
  }

  @Override
  public boolean isNull(int column)
  {
    validateColumn(column);
    return getCurrent() == null;
  }

  @Override
  public byte[] getBlob(int column)
  {
    validateColumn(column);
    return (byte[])getCurrent();
  }

  @Override
  public int getType(int column)
  {
    // Unlike the getters, the column index is not checked here.
    return getTypeOfObject(getCurrent());
  }

  private T getCurrent()
  {
    // The cursor must be on a row. Before the first move the position is -1, and List.get throws.
    return mList.get(getPosition());
  }

  private void validateColumn(int column)
  {
    if(column == 0)
    {
      return;
    }
    throw new IllegalArgumentException("Invalid column: must be 0.");
  }
}
