/*
 * Runs an animator on a background thread behind a cancelable progress dialog, then reports the
 * outcome to an optional listener. createAnimation() builds the dialog and the task together and
 * starts the task only once the dialog is on screen; cancelling the dialog cancels the task. The
 * task hands itself to the animator as its progress sink, so progress and message calls from the
 * worker update the dialog. Failures are caught and stored rather than thrown, and onPostExecute()
 * uses that stored error to choose between the listener's error and success callbacks.
 */
package com.belnonia.hyperion.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.AsyncTaskState;
import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.animators.Animator;
import com.belnonia.hyperion.animators.AnimatorException;

import java.util.Locale;

public class CreateAnimationTask extends AsyncTask<Animator, Integer, AnimationResult> implements AsyncTaskState
{
    private final ProgressDialog mProgressDialog;
    private final Project mProject;
    private final CreateAnimationListener mCreateAnimationListener;
    /**
     * Written on the worker thread when creation fails and left null on success; AsyncTask makes
     * values set in doInBackground() visible to onPostExecute().
     */
    private AnimatorException mError;
    /**
     * Kept apart from the dialog text so each progress update can rebuild the message from it.
     */
    private String mBaseMessage;

    private CreateAnimationTask(ProgressDialog progressDialog, Project project,
                                CreateAnimationListener createAnimationListener)
    {
        mProgressDialog = progressDialog;
        mProject = project;
        mCreateAnimationListener = createAnimationListener;
    }

    /**
     * The listener may be null; every callback is guarded, so results, errors and cancellation are
     * then dropped.
     */
    public static void createAnimation(@NonNull final Context context,
                                       String message,
                                       @NonNull final Animator animator,
                                       @NonNull final Project project,
                                       @Nullable CreateAnimationListener createAnimationListener)
    {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        final CreateAnimationTask task = new CreateAnimationTask(progressDialog, project, createAnimationListener);
        task.mBaseMessage = message;
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // cancel(true) may interrupt the worker; once cancelled, AsyncTask calls
                // onCancelled() instead of onPostExecute(), so the listener hears only
                // onCancelled.
                task.cancel(true);
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // Starting from the show listener means onPreExecute() runs with the dialog
                // already displayed.
                task.execute(animator);
            }
        });
        progressDialog.show();
    }

    @Override
    protected AnimationResult doInBackground(Animator... animators)
    {
        // Only the first animator is used; createAnimation() always passes exactly one.
        Animator animator = animators[0];

        try
        {
            return animator.createAnimation(mProject, this);
        }
        catch (AnimatorException e)
        {
            HyperionApplication.getLastInstance().reportCaughtException(e);
            mError = e;
        }
        catch (Throwable e)
        {
            HyperionApplication.getLastInstance().reportCaughtException("CreateAnimationTask", "Unhandled exception creating animation", e);
            // Any other throwable, errors included, is wrapped so the listener sees one error
            // type; the text falls back to toString() when there is no localized message.
            mError = new AnimatorException("Unhandled exception: " + ObjectUtils.coalesce(e.getLocalizedMessage(), e.toString()), e);
        }

        // A null result is safe here because onPostExecute() checks mError before passing the
        // result on.
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        // The dialog maximum comes from the project's count, not from the animator.
        mProgressDialog.setMax(mProject.getCount(true));
        mProgressDialog.onStart();
    }

    @Override
    protected void onPostExecute(AnimationResult animationResult)
    {
        try
        {
            // Dismissal can throw if the dialog's window is already gone; that is swallowed so the
            // listener is still called.
            mProgressDialog.dismiss();
        }
        catch (Exception ignored)
        {
        }

        if (mError != null)
        {
            if (mCreateAnimationListener != null)
            {
                mCreateAnimationListener.onError(mError);
            }
        }
        else if (mCreateAnimationListener != null)
        {
            mCreateAnimationListener.onSuccess(animationResult);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        mProgressDialog.setProgress(progress[0]);
        // For example, base message "Rendering", progress 3 and maximum 12 show "Rendering" with
        // "3/12" on the line below.
        mProgressDialog.setMessage(String.format(Locale.getDefault(),
                "%s\n%d/%d", mBaseMessage, progress[0], mProgressDialog.getMax()));
    }

    @Override
    protected void onCancelled()
    {
        if (mCreateAnimationListener != null)
        {
            mCreateAnimationListener.onCancelled();
        }
    }

    @Override
    public void publishProgress(int completed, int total)
    {
        // Only the completed count is forwarded; the total is dropped and the maximum set in
        // onPreExecute() is shown instead.
        super.publishProgress(completed);
    }

    @Override
    public void publishSecondaryProgress(int completed, int total)
    {
        // this is currently unsupported by onProgressUpdate
    }

    @Override
    public void publishMessage(@Nullable final CharSequence message)
    {
        // This replaces the whole message until the next progress update rewrites it from
        // mBaseMessage. The animator calls it on the worker thread, so the dialog is changed on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mProgressDialog.setMessage(message);
            }
        });
    }

    public interface CreateAnimationListener
    {
        void onSuccess(@NonNull AnimationResult animationResult);

        void onCancelled();

        void onError(@NonNull AnimatorException error);
    }
}
