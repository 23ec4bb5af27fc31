/*
 * Holds an Imgur album read from API JSON and writes its id, title, description and privacy back
 * out as JSON for posting.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.support.annotation.NonNull;

import com.belnonia.EnumUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Album extends ImgurObject {
    private static final long serialVersionUID = 0L;

    public enum Privacy
    {
        PUBLIC,
        HIDDEN,
        SECRET
    }

    public String title;
    public String description;
    public String deleteHash;
    public int imageCount;
    public Privacy privacy;

    public Album(String id) {
        super(id);
    }

    protected Album(@NonNull JSONObject json) throws JSONException {
        super(json);

        // optString yields "" rather than null for absent keys, so the parsed text fields are
        // never null.
        title = json.optString("title");
        imageCount = json.optInt("images_count");
        description = json.optString("description");
        deleteHash = json.optString("deletehash");
        // The privacy text is resolved through EnumUtils.valueOf with null as its default.
        privacy = EnumUtils.valueOf(Privacy.class, json.optString("privacy"), null);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id);
        // putOpt skips null values, so unset fields are left out of the JSON.
        json.putOpt("title", title);
        json.putOpt("description", description);

        if (privacy != null)
            json.putOpt("privacy", privacy.name().toLowerCase(Locale.US));

        return json;
    }
}
