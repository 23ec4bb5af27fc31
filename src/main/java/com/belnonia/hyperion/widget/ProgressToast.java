/*
 * Shows a small popup with optional message text and a progress bar over an Activity's content
 * view, building it on the first show. The public show overloads all lead to one private show,
 * where a negative progress means indeterminate and showProgress decides whether the bar is
 * visible. Each successful show records the time, which hideAfterEnoughFeedback uses to keep the
 * popup up for at least 500 ms.
 */
package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnonia.ObjectUtils;
import com.belnonia.ValidationUtils;
import com.belnonia.hyperion.R;

import java.util.Date;

/**
 * Shows a progress window that automatically positions itself relative to an activity's content layout.
 */
public class ProgressToast
{
    @Nullable private View mAnchor;

    @Nullable private Handler mHandler;
    private TextView mEphemeralInfo;
    private ProgressBar mEphemeralInfoProgress;
    @Nullable private PopupWindow mWindow;
    private int mGravity;

    public ProgressToast(@NonNull Activity context)
    {
        mContext = context;
        mGravity = Gravity.CENTER;
    }

    public boolean isShowing()
    {
        // False before the first show, since the window is created on demand.
        return mWindow != null && mWindow.isShowing();
    }

    public void show(@Nullable CharSequence message)
    {
        // Message only, without a progress bar
        show(message, -1, false);
    }
    public void show(boolean indeterminateProgress)
    {
        // A null message hides the text line, leaving only the bar.
        show(null, indeterminateProgress);
    }
    public void show(@Nullable CharSequence message, boolean indeterminateProgress)
    {
        // Indeterminate maps to -1, and determinate starts at 0.
        show(message, indeterminateProgress ? -1 : 0, true);
    }
    public void show(@Nullable CharSequence message, int progress)
    {
        show(message, progress, true);
    }

    public void hide()
    {
        // The window is kept for reuse, so a later show only updates its views.
        if (mWindow != null)
            mWindow.dismiss();
    }

    public int getGravity()
    {
        return mGravity;
    }
    public void setGravity(int gravity)
    {
        mGravity = gravity;
    }

    private long mLastShow;

    @UiThread
    public void hideAfter(long delayMillis)
    {
        ValidationUtils.nonNegative(delayMillis, "delayMillis");

        // The Handler is created on first use and bound to the calling thread's looper, hence the
        // UI-thread requirement.
        if (mHandler == null)
            mHandler = new Handler();

        // Earlier pending hides are not removed, so each posted one calls hide when it runs.
        mHandler.postDelayed(mRunnableHide, delayMillis);
    }
    private Runnable mRunnableHide = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    /**
     * Make sure the progress toast has shown long enough to tell the user something was happening.
     */
    public void hideAfterEnoughFeedback()
    {
        // For example, a popup shown 200 ms ago gives a diff of 200, so the hide is posted for 300
        // ms later; if it was never shown, mLastShow is 0 and the popup hides at once.
        long diff = new Date().getTime() - mLastShow;
        if (diff >= 500)
            hide();
        else
            hideAfter(500 - diff);
    }

    private void show(@Nullable CharSequence message, int progress, boolean showProgress)
    {
        // Views are inflated only once; later calls reuse mEphemeralInfo and
        // mEphemeralInfoProgress.
        if (mWindow == null)
        {
            ViewGroup view = (ViewGroup) View.inflate(
                    mContext,
                    R.layout.progress_toast,
                    null);
            mEphemeralInfo = (TextView)view.findViewById(R.id.ephemeral_info);
            mEphemeralInfoProgress = (ProgressBar)view.findViewById(R.id.ephemeral_info_progress);
            mWindow = new PopupWindow(mContext);
            mWindow.setContentView(view);
            mWindow.setBackgroundDrawable(mContext.getResources().getDrawable(
                R.drawable.progress_toast_background));
            mWindow.setAnimationStyle(2);
        }

        mEphemeralInfo.setText(message);
        mEphemeralInfo.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // Negative progress switches the bar to indeterminate and leaves its previous value in
        // place.
        mEphemeralInfoProgress.setIndeterminate(progress < 0);
        if (progress >= 0)
            mEphemeralInfoProgress.setProgress(progress);
        mEphemeralInfoProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);

        // PopupWindows seem to require an anchor. Ideally, we should be able to find the content view
        if (mAnchor == null)
        {
            Window window = mContext.getWindow();
            if (window != null)
            {
                View decorView = window.peekDecorView();
                if (decorView != null)
                {
                    // Prefers the android.R.id.content view and falls back to the decor view
                    // itself; once found, the anchor is cached.
                    mAnchor = ObjectUtils.coalesce(decorView.findViewById(android.R.id.content), decorView);
                }
            }
        }

        // An anchor without a window token is not attached yet, so nothing is shown and mLastShow
        // stays unchanged.
        if (mAnchor != null && mAnchor.getWindowToken() != null)
        {
            mWindow.showAtLocation(mAnchor, mGravity, 0, 0);
            mLastShow = new Date().getTime();
        }
    }


    @NonNull private final Activity mContext;
}
