/*
 * Routes a share or view intent to the first registered publisher that claims it, falling back to
 * GIF output, and wraps that publisher with shared steps. register fills a static list that find
 * searches. publishAnimation picks a publisher, then the private publish may ask for a project
 * name, logs analytics and calls the subclass's publish through a wrapping listener. On success
 * that listener stores the result in the project, saves it and asks the media scanner to index the
 * file. It then fills the intent with the file URI and starts it unless the publisher launches it
 * itself.
 */
package com.belnonia.hyperion.publishers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.Media;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.animators.Animator;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.app.HyperionToast;
import com.belnonia.hyperion.widget.CreateAnimationTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public abstract class AnimationPublisher {
    /**
     * Shared by all callers. register appends without checking for duplicates, and find tests
     * entries in registration order, so an earlier publisher wins when several match.
     */
    private static final List<AnimationPublisher> mPublishers = new ArrayList<AnimationPublisher>();

    /**
     * Boolean extra set to true on each intent this class starts after publishing or after reusing
     * an existing result.
     */
    public static final String EXTRA_IS_PUBLISHING = "com.belnonia.hyperion.EXTRA_IS_PUBLISHING";

    public static void register(@NonNull AnimationPublisher publisher) {
        mPublishers.add(publisher);
    }

    @Nullable
    public static AnimationPublisher find(@NonNull Intent intent) {
        AnimationPublisher publisher;
        for (Iterator<AnimationPublisher> i = mPublishers.iterator(); i.hasNext(); ) {
            publisher = i.next();
            if (publisher.isMatch(intent))
                return publisher;
        }

        return null;
    }

    /**
     * With no matching publisher and an existing result, the intent is launched as given and
     * success is reported without analytics, saving or rendering. With no matching publisher and
     * no result, a new AnimatedGifPublisher renders a GIF. The listener may be null.
     */
    public static void publishAnimation(
            @NonNull final Context context,
            @NonNull final Intent intent,
            @NonNull final Project project,
            @Nullable final AnimationResult existingAnimationResult,
            @Nullable final CreateAnimationTask.CreateAnimationListener listener) {

        AnimationPublisher publisher = find(intent);

        if (publisher == null) {
            // No matching publisher: open an already created animation directly with the target app
            if (existingAnimationResult != null) {
                // Only the publishing extra is added; the intent's data and type stay as the
                // caller set them.
                intent.putExtra(EXTRA_IS_PUBLISHING, true);
                context.startActivity(intent);
                if (listener != null)
                    listener.onSuccess(existingAnimationResult);
                return;
            }

            publisher = new AnimatedGifPublisher();
        }

        publish(context, intent, project, existingAnimationResult, publisher, listener, true);
    }

    /**
     * The flag stops a second prompt: both dialog buttons call back in with false, so the second
     * pass goes straight on to publishing.
     */
    private static void publish(
            final Context context,
            final Intent intent,
            final Project project,
            @Nullable final AnimationResult existingAnimationResult,
            final AnimationPublisher publisher,
            @Nullable final CreateAnimationTask.CreateAnimationListener listener,
            boolean maybePromptForProjectName
    ) {
        // The naming prompt appears only for unnamed projects, and only for send intents or Imgur
        // uploads; other cases skip it.
        if (
                maybePromptForProjectName &&
                !project.hasName() &&
                (
                        (Intent.ACTION_SEND.equals(intent.getAction())) ||
                        (publisher instanceof ImgurPublisher)
                )) {
            final EditText editText = new EditText(context);
            // Prefilled with the application's next default name and fully selected, so typing
            // replaces it.
            editText.setText(HyperionApplication.getLastInstance().getNextProjectName());
            editText.selectAll();

            new AlertDialog.Builder(context)
                    .setTitle("Share Animation")
                    .setIcon(android.R.drawable.ic_menu_share)
                    .setView(editText)
                    .setMessage("Name your animation before sharing it?")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnimationPublisher.publish(context, intent, project, existingAnimationResult, publisher, listener,false);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            project.setName(editText.getText().toString());
                            HyperionApplication.getLastInstance().save(project, true);
                            AnimationPublisher.publish(context, intent, project, existingAnimationResult, publisher, listener,false);
                        }
                    })
                    .show();
            // Publishing resumes only from a dialog button, so the caller's listener hears nothing
            // until one is pressed.
            return;
        }

        final FirebaseAnalytics analytics = HyperionApplication.getLastInstance().getAnalytics();
        final Bundle analyticsBundle = new Bundle();
        // One random id per publish pass. The same bundle is reused for the start event and for
        // whichever of cancelled, error or success follows, so they share this id.
        analyticsBundle.putInt("session_id", new Random().nextInt());
        analyticsBundle.putString("publisher", publisher.getClass().getSimpleName() );
        // Null for implicit intents that name no component.
        analyticsBundle.putString("intent", intent.getComponent() == null ? null : intent.getComponent().getPackageName());
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, intent.getType());
        analytics.logEvent("publish_animation_start", analyticsBundle);

        // The subclass reports through this wrapper, which logs the outcome with the same bundle
        // and then forwards it to the caller's listener when one was given.
        publisher.publish(context, intent, project, existingAnimationResult, new CreateAnimationTask.CreateAnimationListener() {
            @Override
            public void onCancelled() {
                analytics.logEvent("publish_animation_cancelled", analyticsBundle);
                HyperionToast.show(context, "Cancelled animation", true);
                if (listener != null)
                    listener.onCancelled();
            }

            @Override
            public void onError(@NonNull AnimatorException error) {
                analytics.logEvent("publish_animation_error", analyticsBundle);
                // The error is shown to the user here as well as forwarded.
                new AlertDialog.Builder(context)
                        .setTitle("Failed to create animation")
                        .setMessage(error.getLocalizedMessage())
                        .show();
                if (listener != null)
                    listener.onError(error);
            }

            @Override
            public void onSuccess(@NonNull AnimationResult animationResult) {
                analytics.logEvent("publish_animation_success", analyticsBundle);

                // The result is recorded and the project saved before any launch, so a later
                // launch failure still leaves the file among the project's results.
                project.addResult(animationResult);
                HyperionApplication.getLastInstance().save(project, true);

                try {
                    // Broadcast to the media store so the media scanner indexes the new file
                    Uri broadcastMediaUri = Uri.fromFile(new File(Media.canonicalizeMediaUri(context, animationResult.getUri()).getPath()));
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcastMediaUri));
                } catch (HyperionException e) {
                    HyperionApplication.getLastInstance().reportCaughtException("AnimationPublisher", "Unable to broadcast media store change for new animation", e);
                }

                // The external file URI is what goes out with the intent, and the receiver is
                // granted read access to it.
                Uri dataUri = animationResult.getExternalFileUri(context);
                // setFlags replaces any flags the caller set rather than adding to them.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(dataUri, animationResult.getMimeType());
                // The same URI goes in EXTRA_STREAM for ACTION_SEND receivers.
                intent.putExtra(Intent.EXTRA_STREAM, dataUri);
                intent.putExtra(EXTRA_IS_PUBLISHING, true);

                // View intents always go through a chooser with the component cleared, even for
                // publishers that launch by themselves. Other intents are started here only when
                // the publisher has not already done so.
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    intent.setComponent(null);
                    context.startActivity(Intent.createChooser(intent, "View animation with..."));
                } else if (!publisher.handlesStartActivity()) {
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // A missing target app shows a toast, and success is still reported below.
                        HyperionToast.show(context, "No app was found that could open the animation", true);
                    }
                }

                if (listener != null) {
                    listener.onSuccess(animationResult);
                }
            }
        });
    }

    /**
     * After success, the base publish starts the prepared intent only while this returns false.
     */
    public boolean handlesStartActivity() {
        // Override this in subclasses that have handled starting the activity
        return false;
    }

    public abstract boolean isMatch(@NonNull Intent intent);

    /**
     * Implementations report their outcome through the listener; the static publish's wrapper logs
     * and forwards whatever they report.
     */
    public abstract void publish(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable final AnimationResult existingAnimationResult, @NonNull CreateAnimationTask.CreateAnimationListener listener);

    /**
     * Reuses the project's latest saved result when it is still current and of the animator's
     * type; otherwise it runs the creation task.
     */
    protected void createAnimation(@NonNull Context context, @NonNull Project project, @NonNull Animator animator, @NonNull CreateAnimationTask.CreateAnimationListener listener) {
        AnimationResult existingAnimationResult = getExistingAnimationFile(project);
        // The saved file is reused only when its MIME type matches the animator's, compared
        // without regard to case.
        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType())) {
            listener.onSuccess(existingAnimationResult);
            return;
        }

        CreateAnimationTask.createAnimation(context, "Generating animation...", animator, project, listener);
    }

    @Nullable
    private AnimationResult getExistingAnimationFile(@NonNull Project project) {
        try {
            if (project.getResults().length != 0) {
                AnimationResult result = project.getResults()[project.getResults().length - 1];
                // Make sure the file exists and the project hasn't changed since the
                // animation was created
                if (result.getVersion() == project.getVersion()) {
                    File file = result.getFile();
                    if (file.exists() && file.length() > 0)
                        return result;
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }
}
