/*
 * Plays a Project's photos as an animation on a SurfaceView, loading each frame asynchronously
 * through Picasso and painting it when the load returns. play() starts a chain in which nextFrame
 * advances mFrameIndex, calls loadFrame, and posts mAnimator through mHandler with that frame's
 * delay, while pause() removes the pending post. loadFrame sends each request to a RequestHandler
 * target, whose callbacks call setFrame(Bitmap, int) to paint into mDrawRect as computed by
 * surfaceChanged. mLastFrameIndex records the last painted frame, so getFrameLag can measure how
 * far painting trails playback and loads can be skipped while it trails too far.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.belnonia.Size;
import com.belnonia.hyperion.OverlayTransformation;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class AnimationView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Lag in frames, between the playback index and the last painted frame, above which sequential
     * loads are skipped and a buffering note is drawn.
     */
    private static final int BUFFERING_THRESHOLD = 4;

    private final Paint mStatusPaint = new TextPaint();
    private final Paint mBackgroundPaint = new Paint();
    /**
     * Holds each in-flight Picasso target until its load succeeds or fails, since Picasso keeps
     * only a weak reference to targets; all access synchronizes on the list itself.
     */
    private final List<Target> mPendingRequestTargets = new ArrayList<>();
    private final MediaBarCallback mMediaBarCallback = new MediaBarCallback();

    /**
     * Set and cleared by the surface callbacks; setFrame paints nothing while it is false.
     */
    private boolean mHasSurface;
    /**
     * Shorter side of the default display in pixels, used as an upper bound on the decoded frame
     * size.
     */
    private int mPreviewSize;

    @Nullable
    private Project mProject;

    private Bitmap mErrorBitmap;

    private int mFrameIndex;
    /**
     * Cached project frame count; loadFrame refreshes it when the index falls outside it.
     */
    private int mFrameCount;
    /**
     * Index most recently painted by setFrame, the reference point for getFrameLag.
     */
    private int mLastFrameIndex;
    /**
     * Number of times playback has reached an end, compared with the project's repeat count.
     */
    private int mPlayCount;

    /**
     * True while nextFrame steps backward during auto-reverse.
     */
    private boolean mIsAutoReversing;

    private Handler mHandler = new Handler();
    private Runnable mAnimator = new Runnable() {

        @Override
        public void run() {
            nextFrame();
        }
    };

    /**
     * Area centred in the surface into which frames are scaled; it stays null until surfaceChanged
     * has run.
     */
    private Rect mDrawRect;
    private boolean mPlaying;

    @Nullable
    private AnimationViewListener mAnimationViewListener;

    public AnimationView(Context context) {
        super(context);

        init();
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public boolean hasAnimation() {
        return mProject != null;
    }

    public void play() {
        play(mFrameIndex);
    }

    /**
     * Throws when no project is set, and does nothing when already playing, so atFrameIndex is
     * then ignored.
     */
    public void play(int atFrameIndex) {
        if (!hasAnimation()) {
            throw new IllegalStateException("No project has been set.");
        }

        if (!isPlaying()) {
            mFrameIndex = atFrameIndex;

            mPlaying = true;
            // Drops any stale post so only one chain of mAnimator runs at a time.
            mHandler.removeCallbacks(mAnimator);

            if (mAnimationViewListener != null) {
                mAnimationViewListener.onPlaybackChanged(this);
            }

            // nextFrame moves the index before loading, so the first frame shown is the one after
            // atFrameIndex, or before it when auto-reversing.
            nextFrame();
        }
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    public void setAnimationViewListener(@Nullable AnimationViewListener animationViewListener) {
        mAnimationViewListener = animationViewListener;
    }

    public void reloadFrame() {
        loadFrame(false);
    }

    public void pause() {
        if (isPlaying()) {
            mPlaying = false;
            mHandler.removeCallbacks(mAnimator);

            if (mAnimationViewListener != null) {
                mAnimationViewListener.onPlaybackChanged(this);
            }

            invalidate();
        }
    }

    public void stepBack() {
        // Wraps from frame 0 to the last frame.
        if (mFrameIndex == 0) {
            mFrameIndex = mFrameCount - 1;
        } else {
            --mFrameIndex;
        }

        // Passing false requests the frame whatever the current lag.
        loadFrame(false);
    }

    public void stepForward() {
        // From the last frame, or any index past it, wraps to 0.
        if (mFrameIndex >= mFrameCount - 1) {
            mFrameIndex = 0;
        } else {
            ++mFrameIndex;
        }

        // Passing true skips the request while painting lags beyond the threshold.
        loadFrame(true);
    }

    public void setFrame(int frameIndex) {
        // Clamps into 0 to mFrameCount - 1; with 10 frames, -3 becomes 0 and 12 becomes 9.
        if (frameIndex < 0) {
            frameIndex = 0;
        } else if (frameIndex >= mFrameCount) {
            frameIndex = mFrameCount - 1;
        }

        mFrameIndex = frameIndex;
        loadFrame(false);
    }

    public boolean isPlaying() {
        return hasAnimation() && mPlaying;
    }

    public void setProject(@Nullable Project project) {
        // Stops playback, resets counters and direction, and caches the frame count; a null
        // project leaves the count at 0, and no frame is loaded here.
        pause();

        mPlayCount = 0;
        mFrameIndex = 0;
        mIsAutoReversing = false;

        setVisibility(VISIBLE);

        mProject = project;
        mFrameCount = mProject != null ? mProject.getCount() : 0;
    }

    /**
     * Called from RequestHandler when a load finishes; a null frame paints the error bitmap
     * instead.
     */
    public void setFrame(@Nullable Bitmap frame, int index) {
        if (mHasSurface) {
            // Recorded before drawing so getFrameLag measures against what is on screen.
            mLastFrameIndex = index;
            SurfaceHolder holder = getHolder();
            Canvas canvas = null;

            try {
                canvas = holder.lockCanvas();

                // Frames are drawn over the surface's previous content; only index 0 clears the
                // draw area to black first.
                if (index == 0) {
                    canvas.drawRect(mDrawRect, mBackgroundPaint);
                }

                if (frame == null) {
                    canvas.drawBitmap(mErrorBitmap, null, mDrawRect, null);
                } else {
                    canvas.drawBitmap(frame, null, mDrawRect, null);
                }

                int frameLag = getFrameLag();

                // With the threshold of 4, a lag of 5 frames during playback shows the note over
                // the frame.
                if (isPlaying() && frameLag > BUFFERING_THRESHOLD) {
                    canvas.drawText("Buffering...", mDrawRect.centerX(), mDrawRect.centerY(), mStatusPaint);
                }
            } finally {
                // Unlocks and posts only a canvas that was actually locked, even if drawing threw.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Size size;

        int dim = Math.min(width, height);

        if (mProject == null) {
            size = new Size(width, height);
        } else {
            size = mProject.getOutputXYSize().resize(dim);
        }

        // Math.max keeps the offset at zero when the size is larger than the surface.
        int left = Math.max(0, width - size.width) / 2;
        int top = Math.max(0, height - size.height) / 2;

        mDrawRect = new Rect(left, top, left + size.width, top + size.height);

        // Repaints the current frame at the new size.
        reloadFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @NonNull
    public MediaBar.Callback getMediaBarCallback() {
        return mMediaBarCallback;
    }

    /**
     * Shared by all constructors; registering this as the holder's callback is what keeps
     * mHasSurface and mDrawRect in step with the surface.
     */
    private void init() {
        mBackgroundPaint.setColor(Color.BLACK);

        mStatusPaint.setColor(Color.WHITE);
        mStatusPaint.setTextSize(65.0f);
        mStatusPaint.setTextAlign(Paint.Align.CENTER);

        mErrorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_image_error);

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        mPreviewSize = Math.min(display.getWidth(), display.getHeight());

        getHolder().addCallback(this);
    }

    private void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Forward playback ends past the last frame, reverse playback past frame 0. With
     * auto-reverse and 5 frames the order is 0,1,2,3,4,3,2,1,0,1,2,…, so each end frame is shown
     * once per turn.
     */
    private void nextFrame() {
        Project project = mProject;

        if (project != null) {
            boolean atEnd;

            if (mIsAutoReversing) {
                // The index moves before the end test, so atEnd is true once it has stepped past
                // either end.
                atEnd = --mFrameIndex < 0;
            } else {
                atEnd = ++mFrameIndex >= project.getCount();
            }

            if (atEnd) {
                // A single frame cannot reverse, so it wraps to 0 like playback without
                // auto-reverse.
                if (project.isAutoReverse() && project.getCount() > 1) {
                    mIsAutoReversing = !mIsAutoReversing;
                    mFrameIndex = mIsAutoReversing ? project.getCount() - 2 : 1;
                } else {
                    mFrameIndex = 0;
                }

                // Each end reached counts one pass, so with auto-reverse each direction counts
                // separately; a repeat of 0 or less never stops playback here.
                if (++mPlayCount >= project.getRepeat() && project.getRepeat() > 0) {
                    pause();
                    return;
                }
            }

            loadFrame(true);

            // Re-checked because a listener called from loadFrame may have paused playback.
            if (isPlaying()) {
                // Uses the delay of the frame just requested.
                mHandler.postDelayed(mAnimator, project.getDelay(mFrameIndex));
            }
        }
    }

    /**
     * Notifies the listener and requests the current frame; with sequentialPlayback true the
     * request is skipped while lagging, so the playback index keeps advancing as painting catches
     * up. An out-of-range index only refreshes mFrameCount.
     */
    private void loadFrame(boolean sequentialPlayback) {
        int thisIndex = mFrameIndex;
        Project project = mProject;

        if (project != null) {
            if (mFrameIndex >= 0 && mFrameIndex < mFrameCount) {
                if (mAnimationViewListener != null) {
                    mAnimationViewListener.onFrameChanged(this);
                }

                if (!sequentialPlayback || getFrameLag() <= BUFFERING_THRESHOLD) {
                    Target target = new RequestHandler(mFrameIndex);
                    // Decodes to a square no larger than the display's shorter side or the
                    // project's output image size.
                    int size = Math.min(mPreviewSize, project.getOutputImageSize());

                    Picasso.with(getContext())
                            .load(project.getPhoto(thisIndex).getUri())
                            .resize(size, size)
                            .transform(project.getImageTransformation(thisIndex))
                            .transform(new OverlayTransformation(getContext(), project, thisIndex))
                            .noPlaceholder()
                            .noFade()
                            .into(target);

                    synchronized (mPendingRequestTargets) {
                        mPendingRequestTargets.add(target);
                    }
                }

                invalidate();
            } else {
                Log.w(AnimationView.class.getSimpleName(), "Frame index is out of sync with project. Reloading project.");
                // Only refreshes the cached count; no frame is loaded on this call.
                mFrameCount = mProject.getCount();
            }
        }
    }

    /**
     * Distance from mLastFrameIndex to mFrameIndex in the playback direction, unwrapped across the
     * end; forward with 10 frames, last painted 8 and current 1, gives 1 + 10 - 8 = 3, and
     * reversing with last painted 1 and current 8 gives |8 - 10 - 1| = 3.
     */
    private int getFrameLag() {
        int realtimeIndex = mFrameIndex;

        if (mIsAutoReversing) {
            if (realtimeIndex > mLastFrameIndex) {
                realtimeIndex -= mFrameCount;
            }
        } else {
            if (realtimeIndex < mLastFrameIndex) {
                realtimeIndex += mFrameCount;
            }
        }

        return Math.abs(realtimeIndex - mLastFrameIndex);
    }

    /**
     * Picasso target bound to one frame index; success paints the bitmap and failure paints the
     * error bitmap, each after leaving the pending list.
     */
    private class RequestHandler implements Target {

        private int mIndex;

        private RequestHandler(int index) {
            mIndex = index;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            synchronized (mPendingRequestTargets) {
                mPendingRequestTargets.remove(this);
            }

            setFrame(bitmap, mIndex);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            synchronized (mPendingRequestTargets) {
                mPendingRequestTargets.remove(this);
            }

            setFrame(null, mIndex);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Stepping and seeking pause first, so these buttons leave playback stopped; toggling reports
     * the new state back to the bar.
     */
    private class MediaBarCallback implements MediaBar.Callback {

        @Override
        public void togglePlayback(MediaBar bar) {
            AnimationView.this.togglePlayback();
            bar.setPlaying(isPlaying());
        }

        @Override
        public void back(MediaBar bar) {
            pause();
            stepBack();
        }

        @Override
        public void next(MediaBar bar) {
            pause();
            stepForward();
        }

        @Override
        public void seek(MediaBar bar) {
            pause();
            setFrame(bar.getPosition());
        }
    }

    /**
     * onFrameChanged comes from loadFrame before each request for a valid index; onPlaybackChanged
     * comes from play and pause when the playing state actually changes.
     */
    public interface AnimationViewListener {

        public void onFrameChanged(AnimationView animationView);

        public void onPlaybackChanged(AnimationView animationView);
    }
}
