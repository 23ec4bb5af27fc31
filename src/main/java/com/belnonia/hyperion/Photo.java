package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belnonia.Size;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Media backed by a URI string. Only file: URIs give a size, timestamp or file.
 */
public class Photo extends Media {

    private static final long serialVersionUID = 0;
    private static final String LOG_TAG = "Photo";
    /** How EXIF writes a date and time, as in 2016:07:04 18:30:00. */
    private static final DateTimeFormatter EXIF_DATE_TIME = DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ss");

    // creates the classes required to make a parcelable object
    public static final Parcelable.Creator<Photo> CREATOR = new Creator<Photo>()
    {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @NonNull
    private final String mUri;

    public Photo(@NonNull File file) {
        mUri = Uri.fromFile(file).toString();
    }

    public Photo(@NonNull Uri fileUri) {
        mUri = (fileUri.getScheme() == null ? Uri.fromFile(new File(fileUri.toString())) : fileUri).toString();
    }

    protected Photo(Parcel parcel) {
        mUri = parcel.readString();
    }

    /**
     * get the timestamp from the photo. this will
     * return the GPS date and time if they are set then, it will
     * return the DATETIME and finally, if there is not EXIF
     * date associated with the photo, it will return java's
     * File.lastModified(). non-local photos return 0.
     *
     * @return timestamp in milliseconds
     */
    public long getTimestamp() {
        if (!isLocalFile()) {
            return 0;
        }

        try {
            ExifInterface exif = new ExifInterface(getBitmapPath());
            // first, we will see if we have a gps time stamp
            String date = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            if (!TextUtils.isEmpty(date)) {
                String stime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
                if (!TextUtils.isEmpty(stime)) {
                    try {
                        // A date or time that fails to parse falls through to the next source
                        // instead of failing.
                        // EXIF writes the GPS date and time in UTC.
                        return EXIF_DATE_TIME.withZoneUTC().parseMillis(date + " " + stime);
                    } catch (Exception ignored) {
                    }
                }
            }

            // next, we will see if we have date time info
            String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(datetime)) {
                try {
                    return EXIF_DATE_TIME.parseMillis(datetime);
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }

        // if we don't find any info in the exif, we'll
        // fall back to the lastModified time from java
        return getFile().lastModified();
    }

    /**
     * Flipped, transposed and undefined orientations all map to 0 degrees.
     */
    static int exifOrientationToRotation(int orientation) {
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;
        }
        return rotate;
    }

    /**
     * Angles other than 0, 90, 180 and 270, such as -90 or 360, yield 0.
     */
    static int rotationToExifOrientation(int rotation) {
        int orientation = 0;
        switch (rotation) {
            case 0: orientation = ExifInterface.ORIENTATION_NORMAL; break;
            case 90: orientation = ExifInterface.ORIENTATION_ROTATE_90; break;
            case 180: orientation = ExifInterface.ORIENTATION_ROTATE_180; break;
            case 270: orientation = ExifInterface.ORIENTATION_ROTATE_270; break;
        }
        return orientation;
    }

    /**
     * Unreadable EXIF data, and a photo that is not a local file, are treated as no rotation.
     */
    public int getOrientation() {
        int rotate = 0;
        if (!isLocalFile()) {
            return rotate;
        }
        try {
            ExifInterface exif = new ExifInterface(getBitmapPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            rotate = exifOrientationToRotation(orientation);
        } catch (IOException ignored) {
        }

        return rotate;
    }

    @NonNull
    public Size getOrientedSize() {
        Size size = getSize();
        // A 90 or 270 degree rotation swaps the dimensions. For example, 4000x3000 becomes
        // 3000x4000.
        if (getOrientation() % 180 != 0) {
            size = size.invert();
        }
        return size;
    }

    public boolean isValid() {
        // A zero size means the photo is remote or could not be decoded.
        return !getSize().isZero();
    }

    /**
     * @return the filesystem path to the image (and strips off any leading "file://" URI
     * data in the path if it exists).
     */
    @NonNull
    public String getBitmapPath() {
        return getFile().toString();
    }

    @NonNull
    @Override
    public File getFile() {
        // File(URI) throws IllegalArgumentException unless mUri is an absolute file: URI.
        return new File(URI.create(mUri));
    }

    @NonNull
    @Override
    public Uri getUri() {
        return Uri.parse(mUri);
    }

    @NonNull
    @Override
    public Size getSize() {
        if (!isLocalFile()) {
            return new Size(0, 0);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header to get its dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(getBitmapPath(), options);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "error decoding photo " + mUri, ex);
            return new Size(0, 0);
        }

        // The decoder leaves the dimensions negative when the header cannot be read.
        if (options.outWidth < 0 || options.outHeight < 0) {
            Log.w(LOG_TAG, "error decoding photo " + mUri);
            return new Size(0, 0);
        }

        return new Size(options.outWidth, options.outHeight);
    }

    @NonNull
    public String getMimeType() {
        String ext = getFile().getName();
        int lastDot = ext.lastIndexOf('.');
        if (lastDot != -1) {
            // Only the text after the last dot counts. For example, "a.tar.gz" gives "gz".
            ext = ext.substring(lastDot + 1);

            String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }

        // Generic fallback when there is no extension or it is unknown.
        return "image";
    }

    @NonNull
    public Bitmap getBitmap() throws HyperionException {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(getBitmapPath());
            // The decoder reports a missing or undecodable file with null, not an exception.
            if (bitmap == null) {
                throw new IOException("Unable to decode " + mUri);
            }
            return bitmap;
        } catch (Exception ex) {
            throw new HyperionException("Unable to load bitmap.", ex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri);
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @NonNull
    @Override
    public Photo clone() {
        try {
            return (Photo) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException();
        }
    }
}
