package com.belnonia.hyperion.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.belnonia.hyperion.R;

/**
 * A custom control that places a mask with a "picture frame" around its content (along with a red border).
 */
public class CropMask extends View
{
    private int mCropPadding;
    private Paint mBorderPaint;

    public CropMask(Context context)
    {
        super(context);
        init();
    }

    public CropMask(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CropMask(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        // Cut out the square in the center, but only considering the minimum dimension from horizontal/vertical.
        // Then fill around it with the mask color.
        Rect clipBounds = canvas.getClipBounds();
        // The frame is a square on the shorter side, centred, and inset by mCropPadding. For
        // example, a 1080x1920 clip gives size 1080, top 420 and left 0.
        float size = (float) Math.min(clipBounds.width(), clipBounds.height());
        float top = (float) clipBounds.top + ((float) clipBounds.height() - size) / 2;
        float left = (float) clipBounds.left + ((float) clipBounds.width() - size) / 2;
        RectF innerRect = new RectF(left + mCropPadding, top + mCropPadding, left + size - mCropPadding, top + size - mCropPadding);
        // Clipping out the inner square makes super.draw() paint the mask only around the frame.
        canvas.clipRect(innerRect, Region.Op.DIFFERENCE);

        super.draw(canvas);

        // Add a red border around the crop region.
        innerRect.inset(-mBorderPaint.getStrokeWidth(), -mBorderPaint.getStrokeWidth());
        canvas.drawRect(innerRect, mBorderPaint);
    }

    public void getCropRect(@NonNull Rect rect)
    {
        getDrawingRect(rect);

        int width = rect.width();
        int height = rect.height();
        int size = Math.min(width, height);

        // Crop away all the mask space (anything outside the picture frame)
        rect.left += Math.round(((float) width - (float) size) / 2 + mCropPadding);
        rect.top += Math.round(((float) height - (float) size) / 2 + mCropPadding);
        rect.right = rect.left + size - mCropPadding * 2;
        rect.bottom = rect.top + size - mCropPadding * 2;
    }

    public void getCropPaddingRect(@NonNull Rect rect)
    {
        getDrawingRect(rect);

        int width = rect.width();
        int height = rect.height();
        int size = Math.min(width, height);

        // Mask space between the view edges and the picture frame, per side
        rect.left = rect.right = Math.round(((float) width - (float) size) / 2 + mCropPadding);
        rect.top = rect.bottom = Math.round(((float) height - (float) size) / 2 + mCropPadding);
    }

    private void init()
    {
        mCropPadding = getResources().getDimensionPixelSize(R.dimen.crop_mask_padding);
        mBorderPaint = new Paint();

        // red border
        mBorderPaint.setColor(Color.RED);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2f);

        // A software layer is used so the DIFFERENCE clip in draw() is honoured;
        // hardware-accelerated canvases on older platforms do not support it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
