/*
 * Typed cursor over an Imgur JSON array: subclasses supply the query and build an object from the
 * current row, and toList reruns the query and collects every row, skipping rows that fail to
 * parse.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class ImgurCursor<T extends ImgurObject> extends JsonCursor {
    @NonNull
    public List<T> toList() {
        requery();
        List<T> array = new ArrayList<>(getCount());
        while (moveToNext()) {
            try {
                array.add(getCurrent());
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return array;
    }

    @Nullable
    public abstract T getCurrent() throws JSONException;
}
