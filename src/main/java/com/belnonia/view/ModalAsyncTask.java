/*
 * Runs background work as an AsyncTask while a modal progress dialog covers the screen. The dialog
 * appears in onPreExecute and is dismissed on both normal completion and cancellation. Worker code
 * reports progress through publishProgress(step, total), which forwards only when the rounded
 * percentage changes. It reports text through publishMessage, which posts to a main-looper handler
 * that calls onPublishMessage. Cancelling the dialog cancels the task.
 */
package com.belnonia.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;

import com.belnonia.AsyncTaskState;

public abstract class ModalAsyncTask<Params, Result>
        extends AsyncTask<Params, Integer, Result>
        implements AsyncTaskState
{
    /**
     * What code TaskHandler treats as a message-text update; it passes other codes to the base
     * Handler.
     */
    private final static int MESSAGE_POST_MESSAGE = 3;
    private final ProgressDialog mProgressDialog;

    @Nullable
    private Handler mHandler;
    /**
     * Last forwarded percentage, volatile because whichever thread reports progress reads and
     * writes it. It starts at 0, so a first report of 0 percent is not forwarded.
     */
    private volatile int mLastPublishPerc;

    /**
     * Bound to the main looper, so onPublishMessage, which touches the dialog, runs on the UI
     * thread whatever thread posted the message.
     */
    private static class TaskHandler extends Handler
    {
        private final ModalAsyncTask mTask;

        public TaskHandler(ModalAsyncTask task)
        {
            super(Looper.getMainLooper());
            mTask = task;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MESSAGE_POST_MESSAGE)
            {
                mTask.onPublishMessage((CharSequence) msg.obj);
            }
            else
            {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Resolves both string resources through the context, then delegates.
     */
    public ModalAsyncTask(@NonNull Context context, @StringRes int title,
            @StringRes int message, boolean cancelable, boolean indeterminate)
    {
        this(context, context.getString(title), context.getString(message),
                cancelable, indeterminate);
    }

    public ModalAsyncTask(@NonNull Context context, String title,
            String message, boolean cancelable, boolean indeterminate)
    {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(cancelable);
        // Outside touches never cancel; the back key cancels only when cancelable is true.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        if (indeterminate)
        {
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        else
        {
            // Determinate dialogs start on a 0 to 100 scale; onProgressUpdate replaces the maximum
            // once a total arrives.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // cancel(true) also asks AsyncTask to interrupt the worker thread.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ModalAsyncTask.this.cancel(true);
            }
        });
    }

    protected void onPublishMessage(@Nullable CharSequence message)
    {
        mProgressDialog.setMessage(message);
    }

    @Override
    public void publishSecondaryProgress(int step, int total)
    {
        // Intentionally left blank
    }

    @Override
    public final void publishProgress(int step, int total)
    {
        // Float math avoids integer division and any overflow of step times 100; a total of 0 maps
        // to 0. Step 1 of 3 gives 33.3, rounded to 33; step 2 gives 66.7, rounded to 67.
        int percent = Math.round(total == 0 ? 0 : 100.0F * step / total);
        // only notify if the new percentage progress value
        // differs from the previous one
        int lastPercent = mLastPublishPerc;
        if (percent != lastPercent)
        {
            mLastPublishPerc = percent;
            // The raw step and total are sent, not the percentage, so the dialog's scale follows
            // total: (3, 12) yields max 12 and progress 3.
            publishProgress(new Integer[]{step, total});
        }
    }

    @Override
    public void publishMessage(@Nullable CharSequence message)
    {
        // The text travels in msg.obj, and null is accepted.
        getHandler().obtainMessage(MESSAGE_POST_MESSAGE, message).sendToTarget();
    }

    /**
     * Synchronized so that concurrent first calls create only one handler.
     */
    private synchronized Handler getHandler()
    {
        if (mHandler == null)
        {
            mHandler = new TaskHandler(this);
        }
        return mHandler;
    }

    /**
     * Allows changing the maximum progress value in the progress dialog
     * @param max the new maximum value
     */
    @UiThread
    protected void setProgressMax(int max)
    {
        // A later progress update that includes a total overrides this maximum.
        mProgressDialog.setMax(max);
    }

    @Override
    protected void onPreExecute()
    {
        mProgressDialog.show();
        mProgressDialog.onStart();
    }

    /**
     * Updates both primary and secondary progress values of the dialog
     * @param values [0]: primary step, [1]: primary total
     *               [2]: secondary step, [3]: secondary total
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        // enable support for 1-4 values
        int step = -1, total = -1;
        int secStep = -1, secTotal = -1;

        // Entries that are absent stay -1, meaning not supplied.
        if (values.length > 0)
        {
            step = values[0];
        }
        if (values.length > 1)
        {
            total = values[1];
        }
        if (values.length > 2)
        {
            secStep = values[2];
        }
        if (values.length > 3)
        {
            secTotal = values[3];
        }

        // With one shared maximum the larger total wins, so {5, 10, 2, 20} sets max 20. With only
        // two values secTotal is -1, so the max is total.
        if (total != -1)
        {
            // unfortunately Android's progress dialog does not support separate
            // maximum values on primary and secondary progress
            mProgressDialog.setMax(Math.max(total, secTotal));
        }

        // Always set, even when no values came and step is still -1.
        mProgressDialog.setProgress(step);
        if (secStep != -1)
        {
            mProgressDialog.setSecondaryProgress(secStep);
        }
    }

    @Override
    protected void onPostExecute(Result result)
    {
        dismissDialog();
    }

    /**
     * A task cancelled by code, not by the dialog, skips onPostExecute, so the dialog is dismissed
     * here.
     */
    @Override
    protected void onCancelled(Result result)
    {
        dismissDialog();
        super.onCancelled(result);
    }

    /**
     * Any exception thrown by dismiss is swallowed, so finishing or cancelling the task never
     * propagates a failure from here.
     */
    private void dismissDialog()
    {
        try
        {
            mProgressDialog.dismiss();
        }
        // ignore any problems while dismissing
        catch (Exception e)
        {
            // no op
        }
    }
}
