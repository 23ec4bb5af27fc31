/*
 * Presents a JSON array of objects as an Android Cursor. requery fetches the array from the
 * subclass's doQuery, and each move loads the object at the new position and takes its keys, in
 * key order, as the column names. The typed getters read the value under a column's key and return
 * null or 0 when the key is missing or the value cannot be converted.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.database.AbstractCursor;
import android.support.annotation.Nullable;

import com.belnonia.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonCursor extends AbstractCursor {
    /**
     * Null before the first requery, after deactivate, or when doQuery failed; getCount treats
     * each of these as empty.
     */
    private JSONArray mData;
    private JSONObject mRow;
    /**
     * Rebuilt on every move, so a column index can differ between rows that have different keys.
     */
    private String[] mNames;

    @Nullable
    public JSONObject getRow() {
        return mRow;
    }

    @Override
    public int getCount() {
        return (mData == null ? 0 : mData.length());
    }

    @Override
    public String[] getColumnNames() {
        return ObjectUtils.coalesce(mNames, new String[0]);
    }

    @Override
    public String getString(int column) {
        String string;
        try {
            string = mRow.getString(mNames[column]);
        } catch (JSONException e) {
            string = null;
        }
        return string;
    }

    @Override
    public short getShort(int column) {
        short value;
        try {
            // The int is narrowed to a short, so 70000 becomes 4464.
            value = (short) mRow.getInt(mNames[column]);
        } catch (JSONException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public int getInt(int column) {
        int value;
        try {
            value = mRow.getInt(mNames[column]);
        } catch (JSONException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public long getLong(int column) {
        long value;
        try {
            value = mRow.getLong(mNames[column]);
        } catch (JSONException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public float getFloat(int column) {
        float value;
        try {
            value = (float) mRow.getDouble(mNames[column]);
        } catch (JSONException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public double getDouble(int column) {
        double value;
        try {
            value = mRow.getDouble(mNames[column]);
        } catch (JSONException e) {
            value = 0;
        }
        return value;
    }

    @Override
    public boolean isNull(int column) {
        return mRow.isNull(mNames[column]);
    }

    @Override
    public void deactivate() {
        mData = null;
        mRow = null;
        super.deactivate();
    }

    @Override
    public boolean requery() {
        mRow = null;
        // Resets the position so that moveToNext after a requery starts at row 0.
        mPos = -1;
        mData = doQuery();
        return super.requery();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // A move out of range returns false and leaves the current row unchanged.
        if (mData == null || newPosition >= mData.length() || newPosition < 0) return false;

        try {
            mRow = mData.getJSONObject(newPosition);
            // An object with no keys gets an empty name list.
            JSONArray namesArray = ObjectUtils.coalesce(mRow.names(), new JSONArray());
            mNames = new String[namesArray.length()];
            for (int i = 0; i < namesArray.length(); i++) {
                mNames[i] = namesArray.getString(i);
            }
        } catch (JSONException e) {
            return false;
        }

        return super.onMove(oldPosition, newPosition);
    }

    @Nullable
    public String getOptString(String key) {
        // getColumnIndex returns -1 for an unknown name, so a missing column gives null here, and
        // 0 in getOptInt and getOptLong, rather than an exception.
        int column = getColumnIndex(key);
        return (column == -1 ? null : getString(column));
    }

    public int getOptInt(String key) {
        int column = getColumnIndex(key);
        return (column == -1 ? 0 : getInt(column));
    }

    public long getOptLong(String key) {
        int column = getColumnIndex(key);
        return (column == -1 ? 0 : getLong(column));
    }

    @Nullable
    protected abstract JSONArray doQuery();
}
