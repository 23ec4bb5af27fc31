package com.belnonia;

import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils
{
  /**
   * Wraps Closeable#close() with a null check, and a try/catch for the IOException.
   *
   * @param stream The stream to be closed.
   *
   * @return Indicates whether the close operation was successful.
   */
  public static boolean closeQuietly(@Nullable Closeable stream)
  {
    // A null stream counts as success, so finally blocks can close streams that were never opened.
    // Only IOException is caught.
    if(stream != null)
    {
      try
      {
        stream.close();
      }
      catch(IOException ignored)
      {
        return false;
      }
    }
    return true;
  }
}
