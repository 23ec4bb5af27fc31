/*
 * Exposes the albums returned by one Imgur API endpoint as cursor rows, building an Album from
 * each row. MediaStore image column names are accepted as aliases for Imgur's JSON keys. Rows come
 * from doQuery, which fetches the endpoint through the ImgurApi and passes along the optional task
 * state.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.belnonia.AsyncTaskState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AlbumCursor extends ImgurCursor<Album>
{
    private final ImgurApi mApi;
    private final String mEndpoint;
    @Nullable
    private final AsyncTaskState mAsyncTaskState;

    public AlbumCursor(ImgurApi api, String endpoint, @Nullable AsyncTaskState asyncTaskState) {
        mApi = api;
        mEndpoint = endpoint;
        mAsyncTaskState = asyncTaskState;
    }

    @Override
    public Album getCurrent() throws JSONException {
        JSONObject item = getRow();

        // Returns null instead of an Album when there is no current row.
        return item == null ? null : new Album(item);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Map MediaStore column names onto Imgur album keys
        if (BaseColumns._ID.equals(columnName) || MediaStore.Images.Media.BUCKET_ID.equals(columnName)) {
            columnName = "id";
        }
        else if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(columnName)) {
            columnName = "title";
        }
        else if (MediaStore.Images.Media.DESCRIPTION.equals(columnName)) {
            columnName = "description";
        }
        else if (BaseColumns._COUNT.equals(columnName)) {
            columnName = "images_count";
        }

        return super.getColumnIndex(columnName);
    }

    @Override
    public String[] getColumnNames() {
        // These are the raw JSON keys; "privacy" has no MediaStore alias.
        return new String[]{
            "id",
            "title",
            "images_count",
            "description",
            "privacy"
        };
    }


    @Override
    @Nullable
    protected JSONArray doQuery() {
        // A single album, as album/{id} returns it, is a one-row array. A null result passes
        // through as null.
        Object data = mApi.tryGet(mEndpoint, mAsyncTaskState);
        return (data instanceof JSONObject ? new JSONArray().put(data) : (JSONArray) data);
    }
}
