package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;

/**
 * Stands in for Android's media provider (authority "media"), a part of the host that Robolectric
 * lacks. It serves the media store's image table, content://media/&lt;volume&gt;/images/media and
 * .../media/&lt;id&gt;, from the image files it is given. The rows live in an in-memory SQLite table,
 * so each query gets its projection, selection and sort order as on a device. The files given
 * belong to the external volume; the internal one holds none.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " volume TEXT DEFAULT 'external', _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, datetaken INTEGER, date_added INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, orientation INTEGER DEFAULT 0)");
        return true;
    }

    /**
     * Adds the image files given, and those under the folders given, as the media scanner does: the
     * folder is the bucket. Like a scan not yet announced, it notifies no observer.
     */
    public void scan(File... files) {
        for (File file : files) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (file.isDirectory()) {
                scan(file.listFiles());
            } else if (mimeType != null && mimeType.startsWith("image/")) {
                File folder = file.getParentFile();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.SIZE, file.length());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
                values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
                values.put(MediaStore.Images.Media.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
                mDb.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDb.query("images", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Removes rows only; whoever deletes a photo deletes its file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("images", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() < 4) {
            return "vnd.android.cursor.dir/image";
        }
        Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the file in the row's _data column, as image loaders read a media URI.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * The caller's selection, narrowed to the URI's volume and, for a single image, its id.
     */
    private static String where(Uri uri, String selection) {
        String where = DatabaseUtils.concatenateWhere(selection, "volume=?");
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(where, "_id=?") : where;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                path.size() > 3 ? new String[]{path.get(0), path.get(3)} : new String[]{path.get(0)});
    }
}
