package com.belnonia.hyperion.widget;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.belnonia.ObjectUtils;
import com.belnonia.SimpleAsyncTask;
import com.belnonia.Size;
import com.belnonia.hyperion.CameraWrapper;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.app.HyperionToast;

import java.util.List;

/**
 * Widget for showing the camera preview.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * mLastSurfaceChangeInfo and mMissedSurfaceChanged let prepareNextPicture() replay a
     * surfaceChanged() call that arrived while there was no surface or no camera.
     */
    private static final String LOG_TAG = "CameraPreview";
    private boolean mEnabled = true;
    private Size mLastSize;
    private Camera.Size mPreviewSize;
    private List<Camera.Size> mSupportedPreviewSizes;
    private boolean mHasPreviewDisplay;
    @Nullable private SurfaceChangeInfo mLastSurfaceChangeInfo;
    private boolean mMissedSurfaceChanged;

    public CameraPreview(Context context)
    {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The screen stays on while the preview is shown; setEnabled() switches this together with
        // the enabled state.
        holder.setKeepScreenOn(true);
    }

    @Override
    public boolean isEnabled()
    {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only a real change does anything. Re-enabling does not start the preview here; that is
        // left to prepareNextPicture() or the next surfaceChanged().
        if (mEnabled != enabled)
        {
            mEnabled = enabled;

            final SurfaceHolder holder = getHolder();

            if (!mEnabled)
            {
                // while recording, only detach the preview surface; otherwise stop the preview
                if (CameraWrapper.getInstance().hasCamera() && CameraWrapper.getInstance().isRecording())
                {
                    setPreviewDisplay(null);
                }
                else
                {
                    stopPreviewAsync(false, null);
                }
            }

            holder.setKeepScreenOn(mEnabled);
        }
    }

    /**
     * Prepare the camera preview for taking a new picture.
     * @param restartPreview whether to re-apply the last surface parameters and restart the preview
     */
    public void prepareNextPicture(boolean restartPreview)
    {
        final SurfaceHolder holder = getHolder();

        // Without a surface there is nothing to attach the camera to.
        if (holder.getSurface() == null)
        {
            return;
        }

        if (CameraWrapper.getInstance().hasCamera())
        {
            Log.d(LOG_TAG, "prepareNextPicture()");

            // Ensure there is a preview display.
            if (!mHasPreviewDisplay && !CameraWrapper.getInstance().isPreviewRunning())
            {
                // set the preview display
                setPreviewDisplay(holder);
            }

            // If a surface change was missed earlier (or a reset is requested), re-apply the last one now.
            if (mLastSurfaceChangeInfo != null && (restartPreview || mMissedSurfaceChanged))
            {
                // Re-send the same information as last time so that the preview image orientation is corrected.
                surfaceChanged(holder, mLastSurfaceChangeInfo.format, mLastSurfaceChangeInfo.w, mLastSurfaceChangeInfo.h);
            }
            else
            {
                // restart the preview
                stopPreviewAsync(true, null);
            }
        }
    }

    /**
     * With no camera, no task is started and onStopped never runs.
     */
    private void stopPreviewAsync(final boolean restart, @Nullable final Runnable onStopped)
    {
        if (CameraWrapper.getInstance().hasCamera())
        {
            new SimpleAsyncTask()
            {
                private boolean mWasRunning;

                @Override
                protected void onPreExecute()
                {
                    // Whether the preview was running is captured before the background step, so
                    // the later steps act on the state seen at the start.
                    mWasRunning = CameraWrapper.getInstance().isPreviewRunning();
                    if (!mWasRunning)
                    {
                        // Nothing to stop, so the display is updated first: the holder is
                        // attached for a restart while enabled, and detached otherwise.
                        setPreviewDisplay((restart && mEnabled) ? getHolder() : null);
                    }
                }

                @Override
                protected boolean onError(@NonNull Exception caughtException)
                {
                    Log.e(LOG_TAG, "error stopping/restarting preview", caughtException);
                    return true;
                }

                @Override
                protected void doInBackground()
                {
                    // async tasks are on the thread pool so we need to synchronize with other calls to start/stop
                    synchronized (CameraPreview.this)
                    {
                        // Camera state is checked again here because the camera may have been
                        // released after the task was queued. A restart also starts a stopped
                        // preview.
                        if ((mWasRunning || restart) && CameraWrapper.getInstance().hasCamera())
                        {
                            Log.d(LOG_TAG, restart ? "restartPreview()" : "stopPreview()");
                            CameraWrapper.getInstance().stopPreview();
                            if (restart)
                            {
                                CameraWrapper.getInstance().startPreview();
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute()
                {
                    // Once the preview has stopped, the surface is detached so the camera no
                    // longer draws into it. onStopped runs only after this, which is why
                    // surfaceChanged() applies new parameters from it.
                    if (mWasRunning && !CameraWrapper.getInstance().isPreviewRunning())
                    {
                        setPreviewDisplay(null);
                    }
                    if (onStopped != null)
                    {
                        onStopped.run();
                    }
                }
            }.execute();
        }
    }

    private void startPreviewAsync(@Nullable final SurfaceHolder holder)
    {
        new SimpleAsyncTask()
        {
            @Override
            protected void onPreExecute()
            {
                // A disabled view gets no display, so the preview can run without drawing into
                // this surface.
                if (!CameraWrapper.getInstance().isPreviewRunning() && mEnabled)
                {
                    setPreviewDisplay(holder);
                }
            }

            @Override
            protected void doInBackground()
            {
                // async tasks are on the thread pool so we need to synchronize with other calls to start/stop
                synchronized (CameraPreview.this)
                {
                    // If something else started it in the meantime, no problem.
                    if (!CameraWrapper.getInstance().isPreviewRunning() && CameraWrapper.getInstance().hasCamera())
                    {
                        Log.d(LOG_TAG, "startPreview()");
                        CameraWrapper.getInstance().startPreview();
                    }
                }
            }

            @Override
            protected boolean onError(@NonNull Exception caughtException)
            {
                Log.e(LOG_TAG, "error starting preview", caughtException);
                // Posted to the main looper so the toast is shown on the UI thread, whatever
                // thread reports the error.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HyperionToast.showLow(
                                getContext(),
                                getResources().getString(R.string.message_camera_start_failed),
                                true);
                    }
                });
                return true;
            }
        }.execute();
    }

    private void setPreviewDisplay(@Nullable SurfaceHolder holder)
    {
        if (CameraWrapper.getInstance().hasCamera())
        {
            Log.d(LOG_TAG, (holder == null) ? "removing preview surface" : "setting preview surface");

            try
            {
                // Changing the display of a running preview is rejected here. The catch below logs
                // the rejection and resets the flag.
                if (CameraWrapper.getInstance().isPreviewRunning())
                {
                    throw new IllegalStateException("Cannot change preview display while preview is running.");
                }
                CameraWrapper.getInstance().getCamera().setPreviewDisplay(holder);
                // mHasPreviewDisplay records whether a display is attached. Any failure clears
                // it, so prepareNextPicture() attaches one again.
                mHasPreviewDisplay = (holder != null);
            }
            catch (Exception ex)
            {
                Log.w(LOG_TAG, "Error setting camera preview", ex);
                mHasPreviewDisplay = false;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(LOG_TAG, "surfaceCreated()");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        Log.d(LOG_TAG, "surfaceChanged()");

        // Cache the format, width, and height so that we can re-send them later if necessary.
        mLastSurfaceChangeInfo = new SurfaceChangeInfo(format, w, h);

        // If the surface has been destroyed, then any calls to the camera will throw an exception. So just return.
        // Also need to have a camera for the rest of this to make sense.
        if (holder.getSurface() == null || !CameraWrapper.getInstance().hasCamera())
        {
            // Remember the missed change so prepareNextPicture() can re-apply the cached info.
            mMissedSurfaceChanged = true;
            return;
        }

        mMissedSurfaceChanged = false;

        Runnable updateParameters = new Runnable()
        {
            @Override
            public void run()
            {
                Camera.Parameters params = CameraWrapper.getInstance().getParameters();

                mSupportedPreviewSizes = params.getSupportedPreviewSizes();

                // A cached size is reused only while the camera still lists it. Otherwise it is
                // recomputed from w and h.
                if (!mSupportedPreviewSizes.contains(mPreviewSize))
                {
                    mPreviewSize = null; // if the supported list changed from previous, then discard previous
                }

                List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();

                // Set the desired preview resolution and format.
                Camera.Size size = ObjectUtils.coalesce(mPreviewSize, getClosestSize(w, h));
                Log.d(LOG_TAG, "using preview size " + size.width + "x" + size.height);
                params.setPreviewSize(size.width, size.height);

                if (supportedPreviewFormats.contains(format))
                {
                    params.setPreviewFormat(format);
                }

                // Rotate the video depending on which way the camera sensor is oriented. This accounts for the phone being
                // in whatever orientation.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraWrapper.getInstance().getCameraId(), info);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                // getRotation() returns 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
                int degrees = wm.getDefaultDisplay().getRotation() * 90;

                int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    // For example, a front sensor at 270 with the display at 0 gives 270, and then
                    // (360 - 270) % 360 = 90.
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                }
                else
                {
                    // back-facing
                    result = (info.orientation - degrees + 360) % 360;
                }
                try
                {
                    CameraWrapper.getInstance().getCamera().setDisplayOrientation(result);
                }
                catch (Exception ex)
                {
                    Log.w(LOG_TAG, "failed to set display orientation", ex);
                }

                // need to recalculate the preview size (which determines how the preview will be cropped)
                requestLayout();

                CameraWrapper.getInstance().setParameters(params);

                startPreviewAsync(holder);
            }
        };

        // A running preview is stopped first, and the new parameters are applied from the stop
        // callback. A stopped preview gets them right away.
        if (CameraWrapper.getInstance().isPreviewRunning())
        {
            stopPreviewAsync(false, updateParameters);
        }
        else
        {
            updateParameters.run();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(LOG_TAG, "surfaceDestroyed()");

        // Forget the preview size so it is recalculated for the next surface.
        mPreviewSize = null;

        stopPreviewAsync(false, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // maintain aspect ratio
        float sizeMultiplier = 1.0f;

        // When the measured size changes, the preview size is recomputed for the new dimensions.
        if (mLastSize == null || mLastSize.width != width || mLastSize.height != height)
        {
            mPreviewSize = null;
            mLastSize = new Size(width, height);
        }

        // The layout editor has no camera, so sizes are never queried there.
        if (mSupportedPreviewSizes == null && !isInEditMode() && CameraWrapper.getInstance().hasCamera())
        {
            mSupportedPreviewSizes = CameraWrapper.getInstance().getParameters().getSupportedPreviewSizes();
        }
        if (mSupportedPreviewSizes != null && mPreviewSize == null)
        {
            mPreviewSize = getClosestSize(width, height);
        }

        if (mPreviewSize != null)
        {
            // the height is the width scaled by the ratio of the preview's long side to its short side
            if (mPreviewSize.height >= mPreviewSize.width)
            {
                sizeMultiplier = (float) mPreviewSize.height / (float) mPreviewSize.width;
            }
            else // landscape
            {
                sizeMultiplier = (float) mPreviewSize.width / (float) mPreviewSize.height;
            }
        }

        // The height comes from the width alone; the height measure spec is not used.
        setMeasuredDimension(width, (int)(width * sizeMultiplier));
    }

    @NonNull
    private Camera.Size getClosestSize(int width, int height)
    {
        // Calculate the diagonal size so we can look for the size that most closely matches it (ideally a perfect match).
        double diagonal = Math.sqrt(width * width + height * height);

        double bestDiff = Double.MAX_VALUE;
        Camera.Size bestSize = null;
        // The ratio is height over width. For example, a 1440x1080 target gives 0.75: a 1440x1080
        // size (0.75) passes the first pass, but 1280x720 (0.5625) does not.
        double targetAspectRatio = (double) height / (double) width;

        // First pass: aspect ratio must be within 0.1 of the target.
        // Second pass: Ignoring aspect ratio.
        for (int i = 0; i < 2 && bestSize == null; i++)
        {
            for (Camera.Size size : mSupportedPreviewSizes)
            {
                double sizeDiagonal = Math.sqrt(size.width * size.width + size.height * size.height);
                double diff = Math.abs(sizeDiagonal - diagonal);
                double aspectRatio = (double) size.height / (double) size.width;

                // We prefer picking a size whose diagonal is close to the target's.
                // On the first pass, nearly identical aspect ratios are required. On the second pass,
                // aspect ratio is ignored (i == 1)
                if (diff < bestDiff && (i != 0 || Math.abs(aspectRatio - targetAspectRatio) <= 0.1))
                {
                    bestDiff = diff;
                    bestSize = size;
                }
            }
        }

        return ObjectUtils.coalesce(bestSize, mSupportedPreviewSizes.get(0));
    }

    /**
     * Immutable snapshot of the arguments of the last surfaceChanged() call.
     */
    private static class SurfaceChangeInfo
    {
        public final int format;
        public final int w;
        public final int h;

        public SurfaceChangeInfo(int format, int w, int h)
        {
            this.format = format;
            this.w = w;
            this.h = h;
        }
    }
}
