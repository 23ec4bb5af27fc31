/*
 * Describes a crop of a photo as a rectangle in fractions of the image size, whose defaults 0, 0,
 * 1, 1 cover the whole image, together with a rotation in degrees, and turns it into cropped,
 * scaled and rotated bitmaps. The rectangle is kept in oriented space, the image as shown after
 * rotation; getOriginalBounds rotates it back into the stored photo's space before pixel
 * coordinates are taken. createCroppedImage decodes only the crop region when a region decoder can
 * be opened and otherwise decodes the whole file sampled down. The object can be parcelled,
 * serialized, cloned and used as a Picasso transformation whose cache key covers every field.
 */
package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belnonia.ObjectUtils;
import com.belnonia.Size;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.Serializable;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.video.Video;

public class ImageTransformation implements Serializable, Parcelable, Transformation, Cloneable
{
	private static final Paint BLACK;
	static {
		BLACK = new Paint();
		BLACK.setColor(Color.BLACK);
		BLACK.setStyle(Paint.Style.FILL);
	}

    private static final long serialVersionUID = 0L;

    /**
     * Android's Parcelable factory; it builds each instance through the private Parcel
     * constructor.
     */
    public static final Creator<ImageTransformation> CREATOR = new Creator<ImageTransformation>()
    {
        @Override
        public ImageTransformation createFromParcel(Parcel in)
        {
            return new ImageTransformation(in);
        }

        @Override
        public ImageTransformation[] newArray(int size)
        {
            return new ImageTransformation[size];
        }
    };

    /**
     * Crop origin and size as fractions of the oriented image; values past 0..1 describe a crop
     * beyond the image edges, which createCroppedImage handles in a separate branch.
     */
    public float x, y;
    public float width = 1, height = 1;
    /**
     * Rotation in degrees; getOrientedBounds maps only 90, 180 and 270, so any other value leaves
     * the rectangle as it is.
     */
    public int orientation;

    public ImageTransformation() {}

    //Resizes the rectangle such that the resulting aspect ratio equals the required aspect ratio
    public static void matchAspect(@NonNull Rect rect, @NonNull Size requiredAspect)
    {
        // Only right and bottom move, by half of each size difference, so the top-left corner
        // stays fixed. Example: a 100x100 rect with a 4:3 request gives deltaW 33.3 and deltaH
        // -25, so right grows by 17 and bottom shrinks by 12, giving 117x88. A rect of zero width
        // and height yields NaN and is left unchanged.
        double aRequested = (double) requiredAspect.width / (double) requiredAspect.height;
        double aActual = (double) rect.width() / (double) rect.height();
        if (Double.isNaN(aRequested) || Double.isNaN(aActual)) {
            return;
        }
        double deltaW = (rect.height() * aRequested) - rect.width();
        double deltaH = (rect.width() / aRequested) - rect.height();
        rect.right += Math.round(deltaW / 2);
        rect.bottom += Math.round(deltaH / 2);
    }

    /**
     * Reads in the order writeToParcel writes: the oriented bounds first, then the orientation.
     */
    private ImageTransformation(Parcel in)
    {
        this();
        RectF rectF = in.readParcelable(RectF.class.getClassLoader());
        orientation = in.readInt();
        setOrientedBounds(rectF);
    }

    /**
     * Scales fractional bounds by the pixel size and truncates toward zero; for example 0.25..0.75
     * across 1000 pixels gives 250..750.
     */
    @NonNull
    private static Rect getPixelBounds(@NonNull RectF bounds, @NonNull Size size)
    {
        Rect rect = new Rect();
        rect.left = (int) (bounds.left * size.width);
        rect.top = (int) (bounds.top * size.height);
        rect.right = (int) (bounds.right * size.width);
        rect.bottom = (int) (bounds.bottom * size.height);
        return rect;
    }

    /**
     * Rotates a fractional rectangle inside the unit square by the given quarter turn. Example
     * with left 0.1, top 0.2, width 0.3, height 0.4: 90 gives (0.4, 0.1, 0.8, 0.4), and 270
     * applied to that result gives back the first rectangle. Other angles, including 0 and 360,
     * return the input object itself.
     */
    @NonNull
    private static RectF getOrientedBounds(int orientation, @NonNull RectF bounds)
    {
        float l = bounds.left, t = bounds.top;
        float w = bounds.width(), h = bounds.height();
        if (orientation == 270) {
            bounds = new RectF(t, 1 - l - w, t + h, 1 - l);
        } else if (orientation == 180) {
            bounds = new RectF(1 - l - w, 1 - t - h, 1 - l, 1 - t);
        } else if (orientation == 90) {
            bounds = new RectF(1 - t - h, l, 1 - t, l + w);
        }
        return bounds;
    }

    /**
     * Returns a new rectangle on each call, so callers may change it without touching this
     * transformation.
     */
    @NonNull
    public RectF getOrientedBounds()
    {
        return new RectF(x, y, x + width, y + height);
    }

    public void setOrientedBounds(@NonNull RectF bounds)
    {
        x = bounds.left;
        y = bounds.top;
        width = bounds.width();
        height = bounds.height();
    }

    /**
     * Estimates the shift between the two photos with OpenCV's rigid transform and moves the crop
     * by its translation part, the third column of the 2x3 result, divided by the first bitmap's
     * size so it stays a fraction; rotation and scale in the estimate are not applied. An empty
     * matrix means no transform was found and the crop stays put. If a bitmap cannot be loaded,
     * the HyperionException is logged and the crop is unchanged.
     */
    public void alignToImage(@NonNull Photo current,@NonNull Photo target)
    {
        try {
            Bitmap startBitmap = current.getBitmap();
            Bitmap endBitmap = target.getBitmap();
            Mat source = new MatOfByte(), destination = new MatOfByte();
            Utils.bitmapToMat(startBitmap, source);
            Utils.bitmapToMat(endBitmap, destination);
            Mat matrix = Video.estimateRigidTransform(source, destination, false);
            if (!matrix.empty()) {
                double px = matrix.get(0, 2)[0];
                double py = matrix.get(1, 2)[0];
                float dx = (float) px / startBitmap.getWidth();
                float dy = (float) py / startBitmap.getHeight();
                Log.d("XXX", px + "x" + py);
                x += dx;
                y += dy;
            }
            // Bitmaps and Mats hold native memory, so they are released here rather than left to
            // the garbage collector.
            matrix.release();
            startBitmap.recycle();
            endBitmap.recycle();
            source.release();
            destination.release();
        } catch (HyperionException e) {
            Log.e("XXX", e.getMessage(), e);
        }
    }

    @NonNull
    public Rect getOrientedPixelBounds(@NonNull Size size)
    {
        //when the image is rotated, the crop area is also rotated
        if ((orientation % 180) == 90) { //rotated by a quarter turn, so we need to swap the X and Y
            size = size.invert();
        }
        return getPixelBounds(getOrientedBounds(), size);
    }

    public void setOrientedPixelBounds(@NonNull Rect orientedPixelBounds, @NonNull Size bitmapSize)
    {
        //Converts the oriented pixel bounds to relative bounds using the ratio of the pixel bounds
        //to the original image's bitmap size.
        setOrientedPixelBounds(new RectF(orientedPixelBounds), bitmapSize);
    }

    /**
     * The right and bottom edges are passed as fractions, not sizes; setOrientedBounds derives
     * width and height from them. Example: 100..300 across a width of 400 gives x=0.25 and
     * width=0.5.
     */
    public void setOrientedPixelBounds(@NonNull RectF pixelBounds, @NonNull Size bitmapSize)
    {
        float rx = pixelBounds.left / bitmapSize.width;
        float ry = pixelBounds.top / bitmapSize.height;
        float rRight = pixelBounds.right / bitmapSize.width;
        float rBottom = pixelBounds.bottom / bitmapSize.height;
        setOrientedBounds(new RectF(rx, ry, rRight, rBottom));
    }

    /**
     * Undoes the orientation by rotating through the remaining angle: 90 is undone with 270, 270
     * with 90 and 180 with 180, while orientation 0 gives 360 and returns the bounds unchanged.
     */
    @NonNull
    public RectF getOriginalBounds()
    {
        return getOrientedBounds(360 - orientation, getOrientedBounds());
    }

    /**
     * Pixel bounds of the crop in the stored, unrotated photo, the space both decoders read from.
     */
    @NonNull
    public Rect getOriginalPixelBounds(@NonNull Size size)
    {
        return getPixelBounds(getOriginalBounds(), size);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The rectangle is written as one RectF; the private Parcel constructor must read back in this
     * same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(getOrientedBounds(), flags);
        out.writeInt(orientation);
    }

    /**
     * Returns the bitmap unchanged, so as a Picasso transformation this only contributes key() to
     * the cache key; the actual crop comes from createCroppedImage.
     */
    @Override
    public Bitmap transform(Bitmap source)
    {
        return source;
    }

    /**
     * Includes every field, so transformations with equal fields share a cache entry; %f keeps six
     * decimals, so values that differ only beyond that also share one.
     */
    @Override
    public String key()
    {
        return String.format("Image_%f_%f_%f_%f_%d", x, y, width, height, orientation);
    }

    //this function will take the stored crop information, match whatever dimensions you give it,
    //and crop the bitmap to it.  If you provide this function an existing bitmap and it can be
    //used, it will do so.  If not, we'll create a new one.
    @NonNull
    public Bitmap createCroppedImage(@NonNull Photo photo, @NonNull Size requestedSize, @Nullable Bitmap existingBitmap) throws IOException
    {
        // Pixel crop in the stored photo's space, widened or narrowed to the requested aspect
        // before any decoding.
        Size size = photo.getSize();
        Rect cropPx = getOriginalPixelBounds(size);
        matchAspect(cropPx, requestedSize);
        // outWidth and outHeight are filled from the photo size so calculateInSampleSize can read
        // them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = size.width;
        options.outHeight = size.height;
        options.inSampleSize = calculateInSampleSize(options, requestedSize.width, requestedSize.height);
        options.inMutable = true;
        // inBitmap asks the decoder to reuse the caller's bitmap; the recycle checks below compare
        // against it so that the reused bitmap is not recycled on the normal paths.
        options.inBitmap = existingBitmap;
        BitmapRegionDecoder decoder = null;
        // If the file cannot be opened as a region decoder, the whole-file path below is taken
        // instead.
        try {
            decoder = BitmapRegionDecoder.newInstance(photo.getBitmapPath(), false);
        } catch (IOException ignore) {
        }
        if (decoder == null) {
            Bitmap original = BitmapFactory.decodeFile(photo.getBitmapPath(), options);
            if (original == null) {
                throw new IOException("Failed to decode photo");
            }
            // The decode is sampled down, so the crop is measured again on the decoded bitmap.
            cropPx = getOriginalPixelBounds(new Size(original.getWidth(), original.getHeight()));
            matchAspect(cropPx, requestedSize);
            try {
                Bitmap result;
                // The crop lies fully inside the decoded bitmap, so it can be cut out directly.
                if (cropPx.left >= 0 && cropPx.top >= 0 && cropPx.right <= original.getWidth() && cropPx.bottom <= original.getHeight()) {
                    // Scales the crop, not the whole bitmap, to the requested size.
                    Matrix matrix = getCropMatrix(requestedSize, cropPx.width(), cropPx.height());
                    result = Bitmap.createBitmap(original, cropPx.left, cropPx.top, cropPx.width(), cropPx.height(), matrix, true);
                } else {
                    //in this case we want to crop a region that falls outside of the sides of the original bitmap
                    Matrix matrix = new Matrix();
                    matrix.setRectToRect(new RectF(cropPx), new RectF(0, 0, requestedSize.width, requestedSize.height), Matrix.ScaleToFit.START);
                    // Here the rotation pivots on the centre of the whole original, not the crop,
                    // and the canvas only gets pixels where the source covers the output.
                    matrix.postRotate(orientation, original.getWidth()/2.0f, original.getHeight()/2.0f);
                    result = Bitmap.createBitmap(requestedSize.width, requestedSize.height, Bitmap.Config.ARGB_8888);
                    new Canvas(result).drawBitmap(original, matrix, null);
                }
                // The decoded bitmap is recycled once a new bitmap holds the result, unless it is
                // the result itself or the caller's reused bitmap.
                if (result != original && existingBitmap != original) {
                    original.recycle();
                }
                original = result;
            } catch (Throwable e) {
                original.recycle();
                throw e;
            }
            return original;
        } else {
            // This path decodes only cropPx from the file, scaled down by inSampleSize.
            Bitmap result = null;
            try {
                try {
                    result = decoder.decodeRegion(cropPx, options);
                } catch (IllegalArgumentException exception) {
                    if (options.inBitmap != null) {
                        options.inBitmap = null;
                        try {
                            result = decoder.decodeRegion(cropPx, options);
                        } catch (IllegalArgumentException ignore) {
                        }
                    }
                    // When no region could be decoded, a black bitmap of the requested size is
                    // returned instead of an error.
                    if (result == null) {
                        //failed to get crop, so just generate some blackness
                        existingBitmap = ObjectUtils.coalesce(existingBitmap, Bitmap.createBitmap(requestedSize.width, requestedSize.height, Bitmap.Config.ARGB_8888));
                        existingBitmap.eraseColor(Color.BLACK);
                        return existingBitmap;
                    }
                }
            } finally {
                // The decoder is recycled on every exit from this block, including the
                // black-bitmap return.
                decoder.recycle();
            }
            Bitmap bitmap = result;
            // The decoded region is already cropped, so the matrix only scales and rotates the
            // whole of it.
            Matrix matrix = getCropMatrix(requestedSize, bitmap.getWidth(), bitmap.getHeight());
            try {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } finally {
                // Frees the intermediate region bitmap even if scaling fails, unless it became the
                // result or is the caller's reused bitmap.
                if (result != bitmap && existingBitmap != bitmap) {
                    bitmap.recycle();
                }
            }
            return result;
        }
    }

    /**
     * Scales a width-by-height area by one factor to fit inside the requested size, aligned to the
     * top-left, then rotates it by the orientation about the area's centre. Example: 800x600 into
     * 400x400 scales by 0.5 to 400x300.
     */
    @NonNull
    private Matrix getCropMatrix(@NonNull Size requestedSize, int width, int height)
    {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, requestedSize.width, requestedSize.height), Matrix.ScaleToFit.START);
        matrix.postRotate(orientation, width/2.0f, height/2.0f);
        return matrix;
    }

    /**
     * Doubles the sample size while both halved dimensions stay above the request. Example:
     * 4000x3000 for 1000x750 gives halves 2000x1500; 2000 > 1000 and 1500 > 750 lead to 2, then
     * 1000 is not above 1000, so the result is 2. An image no larger than the request gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public int hashCode()
    {
        // Both zeros hash as 0 because -0.0f == +0.0f is true; equals tells them apart through
        // Float.compare, which keeps equal objects hashing alike.
        int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + orientation;
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageTransformation that = (ImageTransformation) o;

        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        return Float.compare(that.x, x) == 0
                && Float.compare(that.y, y) == 0
                && Float.compare(that.width, width) == 0
                && Float.compare(that.height, height) == 0
                && orientation == that.orientation;

    }

    @NonNull
    @Override
    public ImageTransformation clone()
    {
        // The class implements Cloneable and holds only primitive fields, so super.clone()
        // succeeds and gives a fully independent copy; the catch cannot run.
        ImageTransformation clone = null;
        try {
            clone = (ImageTransformation) super.clone();
        } catch (CloneNotSupportedException ignore) {
        }
        return clone;
    }

    @Override
    public String toString()
    {
        return "ImageTransformation{" +
                "height=" + height +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", orientation=" + orientation +
                '}';
    }
}
