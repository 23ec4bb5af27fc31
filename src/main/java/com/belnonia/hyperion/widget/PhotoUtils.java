/*
 * Deletes photos or animations, optionally after a confirmation dialog, runs the deletion in a
 * ModalAsyncTask and reports the result to a MediaCallback. The generic delete handles on-device
 * media: it confirms, re-enters itself with confirmations off, deletes each item in the
 * background, then shows a toast with the count and warns about failures before calling back.
 * Animations take two passes: deleteAnimations first sends the Imgur-hosted ones through
 * deleteImgurAnimations, then runs the device pass over the full list. Each callback fires at most
 * once; cancelling a confirmation dialog leaves it uncalled, and cancelling the Imgur dialog also
 * skips the device pass.
 */
package com.belnonia.hyperion.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.util.Log;

import com.belnonia.EnumerableUtils;
import com.belnonia.ViewUtils;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.Media;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.app.HyperionToast;
import com.belnonia.view.ModalAsyncTask;

import java.util.ArrayList;
import java.util.Collection;

public final class PhotoUtils
{
    /**
     * Private constructor, since the class holds only static helpers.
     */
    private PhotoUtils() {}

    public static void deletePhotos(@NonNull final Context context,
                                    @NonNull final Collection<Photo> photosToDelete,
                                    final boolean showPopupConfirmations,
                                    @Nullable final MediaCallback<Photo> callback)
    {
        // Photos go straight to the device pass, with photo_count supplying the plural wording.
        delete(context, photosToDelete, showPopupConfirmations, callback, R.plurals.photo_count);
    }

    public static void deleteAnimations(@NonNull final Context context,
                                        @NonNull final Collection<AnimationResult> results,
                                        final boolean showPopupConfirmations,
                                        @Nullable final MediaCallback<AnimationResult> callback)
    {
        // An empty request still calls back, with an empty list, so callers can continue their
        // flow.
        if (results.size() == 0)
        {
            if (callback != null)
                callback.onResult(new ArrayList<AnimationResult>(0));

            return;
        }

        // Filter down to imgur animations
        ArrayList<ImgurAnimationResult> imgurResults = new ArrayList<>(results.size());
        for (AnimationResult result : results)
            if (result instanceof ImgurAnimationResult)
                imgurResults.add((ImgurAnimationResult) result);

        deleteImgurAnimations(context, imgurResults, showPopupConfirmations, new MediaCallback<AnimationResult>()
        {
            @Override
            public void onResult(@NonNull Collection<AnimationResult> deletedImgurAnimations)
            {
                // The device pass receives the full original collection, Imgur items included, and
                // runs however many remote deletes succeeded.
                deleteDeviceAnimations(context, results, showPopupConfirmations, callback);
            }
        });
    }

    private static void deleteDeviceAnimations(Context context,
                                               Collection<AnimationResult> resultsToDelete,
                                               boolean showPopupConfirmations,
                                               @Nullable final MediaCallback<AnimationResult> callback)
    {
        // The wrapper is always passed, so a null caller callback is checked inside it rather than
        // by delete.
        delete(context, resultsToDelete, showPopupConfirmations, new MediaCallback<AnimationResult>()
        {
            @Override
            public void onResult(@NonNull Collection<AnimationResult> deletedDeviceAnimations)
            {
                if (callback != null)
                    // Report all requested animations, not just the ones deleted here.
                    callback.onResult(resultsToDelete);
            }
        }, R.plurals.animation_count);
    }

    private static void deleteImgurAnimations(final Context context,
                                              final Collection<ImgurAnimationResult> results,
                                              final boolean showPopupConfirmations,
                                              @NonNull final MediaCallback<AnimationResult> callback)
    {
        // An empty list, or a false result from notifyIfNoInternet, ends the remote pass at once
        // with an empty result, so the device pass in deleteAnimations still runs.
        if (results.size() == 0 || !HyperionApplication.getLastInstance().notifyIfNoInternet(context))
        {
            callback.onResult(new ArrayList<AnimationResult>(0));
            return;
        }

        // Confirming re-enters with confirmations off to start the task; cancelling leaves
        // callback uncalled, so the device pass never starts.
        if (showPopupConfirmations)
        {
            new AlertDialog.Builder(context)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteImgurAnimations(context, results, false, callback);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing
                    }
                })
                .setCancelable(true)
                .setIcon(R.drawable.ic_delete)
                .setTitle("Delete From Imgur")
                .setMessage("This will permanently delete the selected " +
                            context.getResources().getQuantityString(
                                R.plurals.animation_count, results.size(), results.size()) +
                            " from Imgur" +
                            " and will no longer be accessible from the web.")
                .show();
        }
        else
        {
            // The type parameters are the items handed to execute and the list that doInBackground
            // returns to onPostExecute.
            new ModalAsyncTask<ImgurAnimationResult, ArrayList<ImgurAnimationResult>>(
                context,
                "Delete From Imgur",
                "Deleting animation(s)...",
                true,
                true)
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();

                    // The progress maximum is the item count; each ImgurAnimationResult.delete
                    // call receives the task itself as its second argument.
                    setProgressMax(results.size());
                }

                @Override
                protected ArrayList<ImgurAnimationResult> doInBackground(ImgurAnimationResult... photosToDelete)
                {
                    ArrayList<ImgurAnimationResult> deletedPhotos = new ArrayList<>();
                    for (ImgurAnimationResult media : photosToDelete)
                    {
                        // Cancelling stops before the next item, and items already deleted stay in
                        // the result.
                        if (isCancelled())
                            break;

                        if (media.delete(context, this))
                            deletedPhotos.add(media);
                    }

                    ViewUtils.sleepForFeedback();
                    return deletedPhotos;
                }

                @Override
                protected void onPostExecute(ArrayList<ImgurAnimationResult> deleted)
                {
                    super.onPostExecute(deleted);

                    // A null result is treated as nothing deleted, so the toast and the callback
                    // still run.
                    if (deleted == null)
                        deleted = new ArrayList<>(0);

                    HyperionToast.show(context, context.getString(
                        R.string.photos_deleted_imgur_message,
                        context.getResources().
                            getQuantityString(R.plurals.animation_count, deleted.size(), deleted.size())),
                        true);
                    // The identity selector only converts the element type from
                    // ImgurAnimationResult to AnimationResult to match the callback.
                    callback.onResult(EnumerableUtils.select(deleted,
                        new EnumerableUtils.Selector<AnimationResult, ImgurAnimationResult>()
                        {
                            @Override
                            public AnimationResult select(ImgurAnimationResult item)
                            {
                                return item;
                            }
                        }));
                }
            }.execute(results.toArray(new ImgurAnimationResult[results.size()]));
        }
    }

    /**
     * Generic device pass; pluralMediaNameId is a plurals resource formatted with the item count
     * and used in the dialog, progress and toast texts.
     */
    private static <T extends Media> void delete(@NonNull final Context context,
                                                @NonNull final Collection<T> files,
                                                final boolean showPopupConfirmations,
                                                @Nullable final MediaCallback<T> callback,
                                                @PluralsRes final int pluralMediaNameId)
    {
        // Empty input is handed straight back to the callback, with no dialog or task.
        if (files.size() == 0)
        {
            if (callback != null)
                callback.onResult(files);

            return;
        }

        if (showPopupConfirmations)
        {
            new AlertDialog.Builder(context)
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Dismisses first, then re-enters with confirmations off so the same
                            // files go to the background task.
                            delete(context, files, false, callback, pluralMediaNameId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
                    .setIcon(R.drawable.ic_delete)
                    .setTitle("Delete From Device")
                    .setMessage("This will permanently delete the selected " +
                            context.getResources().getQuantityString(
                                    pluralMediaNameId, files.size(), files.size()) +
                            " from your device.")
                    .show();
        }
        else
        {
            // Takes no input: files is captured from the enclosing method rather than passed
            // through execute.
            new ModalAsyncTask<Void, Collection<T>>(
                context,
                "Delete From Device",
                "Deleting "
                        + context.getResources().getQuantityString(pluralMediaNameId, files.size(), files.size()) +
                        "...",
                true,
                false)
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();

                    // The progress maximum matches files.size(), since doInBackground publishes
                    // one step per entry, null ones included.
                    setProgressMax(files.size());
                }

                @Override
                protected void onPostExecute(Collection<T> deleted)
                {
                    super.onPostExecute(deleted);

                    // A null result is treated as nothing deleted, so the toast and the failure
                    // count still work.
                    if (deleted == null)
                        deleted = new ArrayList<>(0);

                    HyperionToast.show(context, context.getString(
                        R.string.photos_deleted_message,
                        context.getResources()
                               .getQuantityString(pluralMediaNameId, deleted.size(), deleted.size())),
                        true);

                    // Copied to a final local because the dialog's click listener captures it.
                    final Collection<T> finalDeleted = deleted;

                    // Failures are requested minus deleted, so nulls, failed deletes and items
                    // skipped by cancelling all count; for example, 5 requested and 3 deleted
                    // gives 2, which shows the warning dialog.
                    int count = files.size() - deleted.size();
                    if (count > 0)
                    {
                        // When there are failures, the callback waits until the user presses OK in
                        // this dialog.
                        new AlertDialog.Builder(context)
                            .setTitle("Delete From Device")
                            .setMessage("Unable to delete " +
                                context.getResources().getQuantityString(
                                    pluralMediaNameId, count, count) +
                                ". They may reside on part of your device that this app doesn't have access to.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (callback != null)
                                        callback.onResult(finalDeleted);
                                }
                            })
                            .show();
                    }
                    else if (callback != null)
                        callback.onResult(finalDeleted);
                }

                @Override
                protected Collection<T> doInBackground(Void... params)
                {
                    ArrayList<T> deleted = new ArrayList<>(files.size());
                    int count = 0;
                    for (T file : files)
                    {
                        // Null entries are skipped, but they still advance the progress count.
                        if (file != null)
                        {
                            if (isCancelled())
                                break;
                            if (file.delete(context, this))
                            {
                                Log.d("HyperionApplication", "Deleted " + file);
                                deleted.add(file);
                            }
                            else
                                Log.w("HyperionApplication", "Failed to delete " + file);
                        }

                        // Advances once per entry, whether or not that entry was deleted.
                        publishProgress(++count);
                    }

                    ViewUtils.sleepForFeedback();

                    return deleted;
                }
            }.execute();
        }
    }
}
