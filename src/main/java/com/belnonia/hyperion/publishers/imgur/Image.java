/*
 * Holds an Imgur image parsed from API JSON and builds thumbnail URLs from its id. A thumbnail URL
 * is the id, then a one-letter size suffix from ThumbnailSize, then a file extension taken from
 * the link, else from the MIME type, else "gif". The PhotoCardThumbnailView overload picks the
 * suffix for each view mode.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belnonia.hyperion.PhotoCardThumbnailView;

import org.json.JSONException;
import org.json.JSONObject;

public class Image extends ImgurObject {
    private static final long serialVersionUID = 0L;

    public String title;
    public long datetime;
    public String name;
    public String link;
    public String type;
    public String gifv;
    public long size;
    public String deleteHash;

    /**
     * Letters appended to the image id in a thumbnail URL; getThumbnailLink rejects any other
     * letter.
     */
    public static class ThumbnailSize {
        public static final char BIG_SQUARE = 'b';
        public static final char HUGE_THUMBNAIL = 'h';
        public static final char LARGE_THUMBNAIL = 'l';
        public static final char MEDIUM_THUMBNAIL = 'm';
        public static final char SMALL_SQUARE = 's';
        public static final char SMALL_THUMBNAIL = 't';
    }

    public Image(String id) {
        super(id);
    }

    Image(@NonNull JSONObject json) throws JSONException {
        super(json);

        // Absent keys give "" for strings and 0 for numbers, not null.
        title = json.optString("title");
        datetime = json.optLong("datetime");
        name = json.optString("name");
        link = json.optString("link");
        type = json.optString("type");
        gifv = json.optString("gifv");
        size = json.optLong("size");
        deleteHash = json.optString("deletehash");
    }

    @Nullable
    public String getThumbnailLink(char size) {
        String result;

        // A null id gives null for any size, even one that would otherwise throw.
        if (id == null)
            result = null;
        else {
            switch (size) {
                case ThumbnailSize.BIG_SQUARE:
                case ThumbnailSize.SMALL_SQUARE:
                case ThumbnailSize.HUGE_THUMBNAIL:
                case ThumbnailSize.LARGE_THUMBNAIL:
                case ThumbnailSize.MEDIUM_THUMBNAIL:
                case ThumbnailSize.SMALL_THUMBNAIL:
                    String extension = null;
                    if (link != null)
                        extension = MimeTypeMap.getFileExtensionFromUrl(link);
                    if (TextUtils.isEmpty(extension) && type != null)
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    if (TextUtils.isEmpty(extension))
                        extension = "gif";

                    result = "http://i.imgur.com/" + id + Character.toString(size) + "." + extension;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid size.");
            }
        }

        return result;
    }

    @Nullable
    public String getThumbnailLink(@NonNull PhotoCardThumbnailView thumbnailView) {
        String result;

        // DETAILED uses the big square, MEDIUM the large thumbnail and LARGE the huge one; any
        // other mode yields null.
        switch (thumbnailView) {
            case DETAILED:
                result = getThumbnailLink(ThumbnailSize.BIG_SQUARE);
                break;
            case MEDIUM:
                result = getThumbnailLink(ThumbnailSize.LARGE_THUMBNAIL);
                break;
            case LARGE:
                result = getThumbnailLink(ThumbnailSize.HUGE_THUMBNAIL);
                break;
            default:
                result = null;
                break;
        }

        return result;
    }
}
