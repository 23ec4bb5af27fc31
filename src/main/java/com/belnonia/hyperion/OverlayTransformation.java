/*
 * Draws a project frame's overlay images on top of a bitmap. It works as a Picasso Transformation
 * for synchronous use, and through Picasso targets for asynchronous use. Each overlay is loaded by
 * Picasso at the bitmap's size, passed through its own ImageTransformation, and drawn across the
 * whole bitmap. The cache key combines the project id, the frame photo's hash, and each overlay's
 * hash and transformation key, so a change to any of them yields a different key. Asynchronous
 * loads keep their targets in a static list until each one finishes, and every finished load shows
 * the shared bitmap in the ImageView.
 */
package com.belnonia.hyperion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OverlayTransformation implements Transformation {

    /**
     * Picasso holds targets only weakly, so pending RenderTargets are kept here until onDone
     * removes them. The list is shared by all instances and guarded by synchronizing on it.
     */
    private static final List<RenderTarget> mRenderTargets = new ArrayList<>();

    @NonNull private final Context mContext;
    @NonNull private final Project mProject;
    private final int mFrameIndex;
    /**
     * Built once in the constructor, so overlays that change later do not change the key.
     */
    private final String mKey;

    public OverlayTransformation(@NonNull Context context, @NonNull Project project, int frameIndex) {
        mContext = context;
        mProject = project;
        mFrameIndex = frameIndex;

        // For example, project 7 with photo hash 42 and one overlay of hash 5 and transformation
        // key k gives "7-42-5-k-".
        StringBuilder key = new StringBuilder(
                String.format("%d-%d-", project.getId(), project.getPhoto(frameIndex).hashCode()));
        int overlays = project.getOverlayCount(frameIndex);
        for (int i = 0; i < overlays; i++) {
            key.append(project.getOverlay(frameIndex, i).hashCode())
                    .append('-')
                    .append(project.getImageTransformation(frameIndex, i).key())
                    .append('-');
        }
        mKey = key.toString();
    }

    @Override
    public String key() {
        return mKey;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // With no overlays the input bitmap is returned as it is.
        int overlays = mProject.getOverlayCount(mFrameIndex);
        if (overlays == 0) {
            return bitmap;
        }

        Bitmap result;
        // Immutable bitmaps cannot back a Canvas, so they are copied as a mutable ARGB_8888 bitmap
        // first, and the source is recycled, as Picasso requires of a new bitmap.
        if (bitmap.isMutable()) {
            result = bitmap;
        } else {
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
        }

        Canvas canvas = new Canvas(result);
        // Every overlay is stretched to fill the whole result.
        Rect destRect = new Rect(0, 0, result.getWidth(), result.getHeight());
        for (int i = 0; i < overlays; i++) {
            ImageTransformation imageTransformation = mProject.getImageTransformation(mFrameIndex, i);
            RequestCreator rc = Picasso.with(mContext).load(mProject.getOverlay(mFrameIndex, i).getUri())
                    .noFade()
                    .noPlaceholder()
                    .resize(destRect.width(), destRect.height())
                    .transform(imageTransformation);
            // rc.get() blocks until the overlay loads; a failed overlay is skipped and the
            // remaining ones are still drawn.
            try {
                Bitmap overlayBitmap = rc.get();
                canvas.drawBitmap(overlayBitmap, new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
                        destRect, null);
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    public void transformAsync(int size, @NonNull ImageView targetView) {
        // Starts from a transparent square size pixels on each side, so the view shows only the
        // overlays.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        transformAsync(bitmap, targetView);
    }

    public void transformAsync(@NonNull Bitmap bitmap, @NonNull ImageView targetView) {
        int overlays = mProject.getOverlayCount(mFrameIndex);
        if (overlays == 0) {
            // nothing to do...
            return;
        }

        // Each RenderTarget wraps the bitmap in a Canvas, which requires a mutable bitmap.
        if (!bitmap.isMutable()) {
            throw new IllegalArgumentException("Bitmap needs to be mutable.");
        }

        RenderTarget rt = new RenderTarget(bitmap, targetView);
        for (int i = 0; i < overlays; i++) {
            ImageTransformation imageTransformation = mProject.getImageTransformation(mFrameIndex, i);
            // Tagging with the view lets callers pause or cancel these loads as a group through
            // Picasso's tag calls.
            RequestCreator rc = Picasso.with(mContext).load(mProject.getOverlay(mFrameIndex, i).getUri())
                    .noFade()
                    .noPlaceholder()
                    .tag(targetView)
                    .resize(bitmap.getWidth(), bitmap.getHeight())
                    .transform(imageTransformation);

            rt = rt.clone();  // a separate target per overlay load, all drawing onto the same bitmap
            rc.into(rt);

            // keep a strong reference until the load completes
            synchronized (mRenderTargets) {
                mRenderTargets.add(rt);
            }
        }
    }

    /**
     * Draws one loaded overlay onto the shared bitmap and then shows that bitmap in the view,
     * after a failure as well, so the view updates as each overlay arrives.
     */
    private class RenderTarget implements Target, Cloneable {

        private final Bitmap mBitmap;
        private final ImageView mTarget;
        private final Canvas mCanvas;
        private final Rect mDestRect;

        public RenderTarget(Bitmap bitmap, ImageView target) {
            mBitmap = bitmap;
            mTarget = target;
            mCanvas = new Canvas(bitmap);
            mDestRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        public RenderTarget clone() {
            try {
                // Shallow copy: clones share mBitmap, mCanvas and mDestRect, but each is a
                // distinct object, so Picasso does not treat a new load as replacing the previous
                // one into the same target.
                return (RenderTarget) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException();
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A null source rect draws the whole overlay scaled into mDestRect.
            mCanvas.drawBitmap(bitmap, null, mDestRect, null);
            onDone();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            onDone();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        private void onDone() {
            mTarget.setImageBitmap(mBitmap);
            synchronized (mRenderTargets) {
                // Removes this exact clone, since RenderTarget keeps Object's identity equality.
                mRenderTargets.remove(this);
            }
        }
    }

}
