package com.belnonia;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * A helper class for finding the files behind URIs.
 */
public final class FileUtils
{
  private FileUtils()
  {
    // prevent instantiating this
  }

  /**
   * Returns the file system path behind a file: URI, a content: URI whose provider has a data
   * column (such as the media store), or a storage, downloads or media document. Returns
   * {@code null} when no path can be found.
   */
  @Nullable
  public static String getPath(@NonNull Context context, @NonNull Uri uri)
  {
    if ("file".equalsIgnoreCase(uri.getScheme()))
    {
      return uri.getPath();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
    {
      return getDocumentPath(context, uri);
    }

    if ("content".equalsIgnoreCase(uri.getScheme()))
    {
      return getDataColumn(context, uri, null, null);
    }

    return null;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Nullable
  private static String getDocumentPath(@NonNull Context context, @NonNull Uri uri)
  {
    // For example "primary:DCIM/a.jpg" for storage, "image:42" for media, "42" for downloads.
    String id = DocumentsContract.getDocumentId(uri);
    String[] split = id.split(":", 2);

    switch (uri.getAuthority())
    {
      case "com.android.externalstorage.documents":
        return "primary".equalsIgnoreCase(split[0]) && split.length > 1
            ? new File(Environment.getExternalStorageDirectory(), split[1]).getPath() : null;

      case "com.android.providers.downloads.documents":
        return getDataColumn(context, ContentUris.withAppendedId(
            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);

      case "com.android.providers.media.documents":
        Uri contentUri;
        switch (split[0])
        {
          case "image":
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
          case "video":
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            break;
          default:
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        }
        return getDataColumn(context, contentUri, "_id=?", new String[]{ split[1] });
    }

    return null;
  }

  @Nullable
  private static String getDataColumn(@NonNull Context context, @NonNull Uri uri, @Nullable String selection,
      @Nullable String[] selectionArgs)
  {
    Cursor c = context.getContentResolver().query(
        uri, new String[]{ MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
    if (c == null)
    {
      return null;
    }

    try
    {
      int column = c.getColumnIndex(MediaStore.MediaColumns.DATA);
      return column >= 0 && c.moveToFirst() ? c.getString(column) : null;
    }
    finally
    {
      c.close();
    }
  }
}
