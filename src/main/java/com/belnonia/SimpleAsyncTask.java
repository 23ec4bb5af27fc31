package com.belnonia;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * A convenience {@link AsyncTask} subclass to eliminate some tedious boilerplate code for fire-and-forget {@link AsyncTask} implementations.
 */
public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Void>
{
  /**
   * From API 11 this overload is called on cancellation. Forwarding it means subclasses override
   * only the no-argument onCancelled().
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected final void onCancelled(Void aVoid)
  {
    onCancelled();
  }

  @Override
  protected final void onPostExecute(Void aVoid)
  {
    onPostExecute();
  }

  /**
   * Runs the actual task in the background.
   */
  protected abstract void doInBackground();

  /**
   * Runs on the UI thread after the background work has been finished.
   */
  protected void onPostExecute() {}

  @Override
  protected final Void doInBackground(Void... params)
  {
    try
    {
      doInBackground();
    }
    catch(Exception e)
    {
      if(!onError(e))
      {
        // No throws clause is needed. The abstract doInBackground() declares no checked
        // exceptions, so e can only be unchecked here.
        throw e;
      }
    }
    return null;
  }

  /**
   * Handles an error on the background thread. If an error occurs on the background thread and you do not override this method to do something about it, the error will be re-thrown.
   * @param error The error thrown by the background operation.
   * @return {@code true} to mark the error handled and not allow it to be re-thrown.
   */
  protected boolean onError(@NonNull Exception error) { return false; }

  @Override
  protected final void onProgressUpdate(Void... values)
  {
    onProgressUpdate();
  }

  /**
   * Runs on the UI thread when the background operation publishes progress.
   */
  protected void onProgressUpdate() {}
}
