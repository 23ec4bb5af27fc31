package com.belnonia.view;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

/**
 * Detects a two-finger twist. The angle is in degrees since the second finger went down (or
 * since the last {@link #resetAngle()}), positive for a counter-clockwise twist, in -180..180.
 */
public class RotationGestureDetector
{
    public interface OnRotationGestureListener
    {
        void onRotation(@NonNull RotationGestureDetector detector);
    }

    private final OnRotationGestureListener mListener;
    private boolean mRotating;
    private float mStartAngle;
    private float mAngle;

    public RotationGestureDetector(@NonNull OnRotationGestureListener listener)
    {
        mListener = listener;
    }

    public boolean isRotating()
    {
        return mRotating;
    }

    public float getAngle()
    {
        return mAngle;
    }

    /**
     * Measures the following twist from the fingers' current positions.
     */
    public void resetAngle()
    {
        mStartAngle += mAngle;
        mAngle = 0;
    }

    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                {
                    mRotating = true;
                    mStartAngle = getLineAngle(event);
                    mAngle = 0;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mRotating)
                {
                    // Kept in -180..180, so a twist across the line's wrap-around point stays small.
                    mAngle = (getLineAngle(event) - mStartAngle) % 360;
                    if (mAngle > 180)
                    {
                        mAngle -= 360;
                    }
                    else if (mAngle < -180)
                    {
                        mAngle += 360;
                    }
                    mListener.onRotation(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRotating = false;
                break;
        }
        return true;
    }

    /**
     * The angle of the line from the first to the second finger, counter-clockwise on screen.
     */
    private static float getLineAngle(@NonNull MotionEvent event)
    {
        return (float)Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(1) - event.getX(0)));
    }
}
