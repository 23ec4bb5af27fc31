package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for com.ortiz.touch.TouchImageView (served by no registry): an ImageView that zooms
 * with two fingers and pans with one or two. Zoom 1 fits the whole image in the view. The padding
 * marks the area that zoom and pan are measured in: a zoom focus is put at its middle, and
 * panning keeps the image covering it (or centred in it, when smaller).
 */
public class TouchImageView extends ImageView
{
    public interface ZoomChangedListener
    {
        void zoomChanged();
    }

    private float mMinZoom = 1;
    private float mMaxZoom = 3;
    private float mZoom = 1;
    /**
     * The image point, in 0..1 of its width and height, shown at the middle of the padded area.
     */
    private float mFocusX = 0.5f, mFocusY = 0.5f;
    /**
     * Where the image is drawn, in view pixels.
     */
    private final RectF mImageRect = new RectF();
    private float mLastX, mLastY;
    private ZoomChangedListener mZoomChangedListener;
    private final ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context)
    {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomAround(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getMinZoom() { return mMinZoom; }
    public void setMinZoom(float minZoom) { mMinZoom = minZoom; }
    public float getMaxZoom() { return mMaxZoom; }
    public void setMaxZoom(float maxZoom) { mMaxZoom = maxZoom; }
    public float getCurrentZoom() { return mZoom; }

    public void setOnZoomChangedListener(ZoomChangedListener listener)
    {
        mZoomChangedListener = listener;
    }

    /**
     * Zooms to scale and shows the image point (focusX, focusY), given in 0..1 of the image's
     * width and height, at the middle of the padded area.
     */
    public void setZoom(float scale, float focusX, float focusY)
    {
        mZoom = scale;
        mFocusX = focusX;
        mFocusY = focusY;
        update();
        zoomChanged();
    }

    /**
     * The part of the image shown in the view, in 0..1 of the image's width and height.
     */
    public RectF getZoomedRect()
    {
        RectF shown = shownRect();
        return new RectF((shown.left - mImageRect.left) / mImageRect.width(),
                (shown.top - mImageRect.top) / mImageRect.height(),
                (shown.right - mImageRect.left) / mImageRect.width(),
                (shown.bottom - mImageRect.top) / mImageRect.height());
    }

    /**
     * The view pixels the image is drawn on.
     */
    public void getEffectiveDrawingRect(Rect rect)
    {
        shownRect().round(rect);
    }

    /**
     * How far the drawn image reaches into the padding on each side, in view pixels.
     */
    public void getEffectivePadding(Rect rect)
    {
        RectF shown = shownRect();
        rect.set(Math.round(Math.max(0, getPaddingLeft() - shown.left)),
                Math.round(Math.max(0, getPaddingTop() - shown.top)),
                Math.round(Math.max(0, shown.right - (getWidth() - getPaddingRight()))),
                Math.round(Math.max(0, shown.bottom - (getHeight() - getPaddingBottom()))));
    }

    private RectF shownRect()
    {
        RectF shown = new RectF(mImageRect);
        if (!shown.intersect(0, 0, getWidth(), getHeight()))
            shown.setEmpty();
        return shown;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);

        // The pan follows the middle of the fingers that stay down.
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        for (int i = 0; i < event.getPointerCount(); i++)
        {
            if (i != lifted)
            {
                x += event.getX(i);
                y += event.getY(i);
            }
        }
        int count = event.getPointerCount() - (lifted == -1 ? 0 : 1);
        x /= count;
        y /= count;

        if (action == MotionEvent.ACTION_MOVE && !mImageRect.isEmpty())
        {
            mFocusX -= (x - mLastX) / mImageRect.width();
            mFocusY -= (y - mLastY) / mImageRect.height();
            update();
            zoomChanged();
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    /**
     * Zooms keeping the image point under (x, y) in place.
     */
    private void zoomAround(float zoom, float x, float y)
    {
        if (mImageRect.isEmpty())
            return;

        zoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        float width = mImageRect.width() * zoom / mZoom, height = mImageRect.height() * zoom / mZoom;
        float middleX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float middleY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        mFocusX = (x - mImageRect.left) / mImageRect.width() + (middleX - x) / width;
        mFocusY = (y - mImageRect.top) / mImageRect.height() + (middleY - y) / height;
        mZoom = zoom;
        update();
    }

    private void zoomChanged()
    {
        if (mZoomChangedListener != null)
            mZoomChangedListener.zoomChanged();
    }

    /**
     * Places the image from the zoom and focus, and sets the matrix that draws it so.
     */
    private void update()
    {
        Drawable drawable = getDrawable();
        // Fields are not set yet while ImageView's constructor runs.
        if (mImageRect == null || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
            return;

        float scale = mZoom * Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        float width = drawable.getIntrinsicWidth() * scale, height = drawable.getIntrinsicHeight() * scale;
        float left = place(getPaddingLeft(), getWidth() - getPaddingRight(), width, mFocusX);
        float top = place(getPaddingTop(), getHeight() - getPaddingBottom(), height, mFocusY);
        mFocusX = ((getPaddingLeft() + getWidth() - getPaddingRight()) / 2f - left) / width;
        mFocusY = ((getPaddingTop() + getHeight() - getPaddingBottom()) / 2f - top) / height;
        mImageRect.set(left, top, left + width, top + height);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // ImageView draws the matrix inside the padding, so the padding is taken off here.
        matrix.postTranslate(left - getPaddingLeft(), top - getPaddingTop());
        setImageMatrix(matrix);
    }

    /**
     * Where an image side of the given size starts so that its point at focus lies in the middle
     * of start..end: centred when it is smaller than that span, else kept covering it.
     */
    private static float place(float start, float end, float size, float focus)
    {
        if (size <= end - start)
            return start + (end - start - size) / 2;
        return Math.min(start, Math.max(end - size, (start + end) / 2 - focus * size));
    }
}
