/*
 * Serializable base for Imgur records that holds only the id, which is either passed in or read
 * from the JSON object's required "id" field.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgurObject implements Serializable {
    private static final long serialVersionUID = 0L;

    public final String id;

    protected ImgurObject(String id) {
        this.id = id;
    }

    protected ImgurObject(@NonNull JSONObject data) throws JSONException {
        this.id = data.getString("id");
    }
}
