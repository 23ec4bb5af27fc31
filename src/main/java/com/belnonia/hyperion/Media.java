/*
 * Base type for photos and other media, each known through a Uri, a File and a pixel Size that
 * subclasses provide. canonicalizeMediaUri turns a given Uri into one built from a file path, and
 * falls back to the Uri's own path when no path can be resolved or access is denied.
 * getExternalFileUri shares the file through the app's FileProvider where it can. delete removes a
 * local file and then its media store rows.
 */
package com.belnonia.hyperion;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;

import com.belnonia.AsyncTaskState;
import com.belnonia.FileUtils;
import com.belnonia.ObjectUtils;
import com.belnonia.Size;

import java.io.File;
import java.io.Serializable;

public abstract class Media implements Parcelable, Serializable, Cloneable {

    private static final long serialVersionUID = 2512254867823139284L;

    @NonNull
    public static Uri canonicalizeMediaUri(@NonNull Context context, @NonNull Uri uri) throws HyperionException {
        String path = uri.getPath();
        String canon;
        // A SecurityException is tolerated only when the Uri has its own path to fall back on;
        // otherwise it becomes a HyperionException.
        try {
            canon = FileUtils.getPath(context, uri);
        } catch (SecurityException e) {
            if (path != null) {
                // keep the original path
                canon = null;
            } else {
                throw new HyperionException("Insufficient permissions to access this URI", e);
            }
        }

        // fall back to the URI's own path if no canonical path was found
        canon = ObjectUtils.coalesce(canon, path);

        // Reached only when FileUtils found no path and the Uri itself has none.
        if (canon == null) {
            throw new HyperionException("Unable to identify a valid path from this URI.");
        }

        return Uri.parse(canon);
    }

    @NonNull public abstract Size getSize();
    @NonNull public abstract Uri getUri();
    @NonNull public abstract File getFile();

    @NonNull
    public Uri getExternalFileUri(@NonNull Context context) {
        Uri result;
        try {
            // content:// URI for the current file through the app's FileProvider
            result = FileProvider.getUriForFile(context, "com.belnonia.hyperion.provider", getFile());
        } catch (IllegalArgumentException ex) {
            // file isn't covered by the provider, use the original URI instead
            result = getUri();
        }
        return result;
    }

    public boolean isLocalFile() {
        // Only a file scheme counts as local, so content and http Uris are treated as remote.
        return getUri().getScheme().equals("file");
    }

    @WorkerThread
    public boolean delete(@NonNull Context context, @Nullable AsyncTaskState asyncTaskState) {
        // Remote media are never deleted here and report failure.
        if (!isLocalFile()) {
            return false;
        }

        try {
            File file = getFile();
            // A file that is already missing is not an error; only a failed delete of an existing
            // file returns false.
            if (file.exists() && !file.delete()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // remove any matching media store entries; failures here are ignored
        Cursor c = null;
        try {
            // Rows are matched by a _data column equal to the file's absolute path, and each match
            // is deleted by its _id.
            Uri fileUri = HyperionApplication.getPermittedMediaStorageContentUri(context);
            c = context.getContentResolver().query(
                    fileUri,
                    new String[]{"_id"},
                    "_data=?",
                    new String[]{ getFile().getAbsolutePath() },
                    null);

            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    Uri deleteUri = ContentUris.withAppendedId(fileUri, id);
                    context.getContentResolver().delete(deleteUri, null, null);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // True once the file is gone, whether or not the media store cleanup worked.
        return true;  // successful deletion
    }

    @Override
    public String toString() {
        return getUri().toString();
    }

}
