/*
 * Shares animations to Facebook, either as an MP4 video or as a link to an Imgur upload made by a
 * nested ImgurPublisher. publish reads the saved FacebookPublishOption, and while it is Unset a
 * picker asks the user, saves the choice and then runs the chosen path. The video path stretches a
 * copy of the project to the minimum duration before rendering. Both paths end in a Facebook share
 * dialog whose outcome goes to the listener, so handlesStartActivity returns true and the base
 * class does not start the intent again.
 */
package com.belnonia.hyperion.publishers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.animators.Mp4H264Animator;
import com.belnonia.hyperion.publishers.imgur.ImgurApi;
import com.belnonia.hyperion.widget.CreateAnimationTask;
import com.belnonia.hyperion.widget.FacebookPublishOptionPicker;

public class FacebookPublisher extends AnimationPublisher {
    /**
     * One Imgur publisher serves every share made by this instance; its authentication is set or
     * cleared before each Imgur upload.
     */
    private final ImgurPublisher mImgurPublisher = new ImgurPublisher(false);
    /**
     * Compared against the values returned by getDuration on results and projects, in the same
     * units.
     */
    private static final int MIN_DURATION = 1100; // Minimum duration for videos shared to Facebook

    /**
     * The SDK is initialised at most once, with the application context rather than the passed
     * one.
     */
    public FacebookPublisher(@NonNull Context context) {
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    @Override
    public boolean isMatch(@NonNull Intent intent) {
        // Only explicit intents naming a com.facebook package match; implicit intents have no
        // component and are rejected.
        return intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("com.facebook.");
    }

    @Override
    public void publish(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable final AnimationResult existingAnimationResult, @NonNull CreateAnimationTask.CreateAnimationListener listener) {
        final HyperionPreferences preferences = HyperionApplication.getLastInstance().getPreferences();
        // The picker is shown only while no option has been saved.
        publish(context, intent, project, existingAnimationResult, listener, preferences.facebookPublishOption == FacebookPublishOption.Unset);
    }

    @Override
    public boolean handlesStartActivity() {
        // The share dialog launches Facebook, so the base class must not start the intent itself;
        // view intents still get the base class's chooser.
        return true;
    }

    /**
     * With maybePrompt true the user picks an option first and the method re-enters with false;
     * with false it acts on the saved option.
     */
    private void publish(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable final AnimationResult existingAnimationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener, boolean maybePrompt) {
        final HyperionPreferences preferences = HyperionApplication.getLastInstance().getPreferences();

        if (maybePrompt) {
            FacebookPublishOptionPicker.showDialog(context, new FacebookPublishOptionPicker.FacebookPublishOptionPickerListener() {
                @Override
                public void onSelected(@NonNull FacebookPublishOption publishOption) {
                    // The choice is saved before the confirmation, so later shares skip the
                    // picker.
                    preferences.facebookPublishOption = publishOption;
                    preferences.save();

                    // ImgurAuthenticated shows share_via_imgur, ImgurAnonymous shows
                    // share_anonymously, and any other option shows post_as_video.
                    int titleRes = publishOption == FacebookPublishOption.ImgurAuthenticated ? R.string.share_via_imgur :
                            publishOption == FacebookPublishOption.ImgurAnonymous ? R.string.share_anonymously :
                                    R.string.post_as_video;

                    // Both OK and cancel continue the publish, so this dialog only informs; only
                    // cancelling the picker itself aborts.
                    new AlertDialog.Builder(context)
                            .setTitle(titleRes)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    publish(context, intent, project, existingAnimationResult, listener, false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    publish(context, intent, project, existingAnimationResult, listener, false);
                                }
                            })
                            .setMessage("You can always change your mind later by clicking App Settings from the menu on the main screen.")
                            .show();
                }

                @Override
                public void onCancelled() {
                    // Closing the picker without a choice cancels the whole publish and leaves the
                    // preference Unset.
                    listener.onCancelled();
                }
            });
        } else {
            switch(preferences.facebookPublishOption) {
                case Mp4Video:
                    publishFacebookVideo(context, intent, project, existingAnimationResult, listener);
                    break;
                case ImgurAnonymous:
                    // The shared Imgur publisher is unauthenticated first, since an earlier
                    // ImgurAuthenticated share may have authenticated it.
                    mImgurPublisher.unauthenticate();
                    publishToImgur(context, intent, project, existingAnimationResult, listener);
                    break;
                case ImgurAuthenticated:
                    // The stored token is passed in, and the token the API holds afterwards is
                    // saved back before uploading. Authentication errors reach the listener
                    // wrapped in AnimatorException.
                    mImgurPublisher.authenticate(context, preferences.imgurAccessToken, new ImgurApi.AuthenticationListener() {
                        @Override
                        public void onAuthenticated(ImgurApi imgurApi) {
                            preferences.imgurAccessToken = imgurApi.getAccessToken();
                            preferences.save();
                            publishToImgur(context, intent, project, existingAnimationResult, listener);
                        }

                        @Override
                        public void onError(ImgurApi imgurApi, @NonNull Throwable error) {
                            listener.onError(new AnimatorException("Failed to authenticate with Imgur", error));
                        }

                        @Override
                        public void onCancel(ImgurApi imgurApi) {
                            listener.onCancelled();
                        }
                    });
                    break;
            }
        }
    }

    private void publishToImgur(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable final AnimationResult existingAnimationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        // An existing Imgur result already has its URI, so the link is shared without uploading
        // again.
        if (existingAnimationResult instanceof ImgurAnimationResult) {
            shareImgurLink(context, project, (ImgurAnimationResult)existingAnimationResult, listener);
            return;
        }

        mImgurPublisher.publish(context, intent, project, existingAnimationResult, new CreateAnimationTask.CreateAnimationListener() {
            @Override
            public void onCancelled() {
                listener.onCancelled();
            }

            @Override
            public void onError(@NonNull AnimatorException error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(@NonNull AnimationResult animationResult) {
                // The cast relies on the nested Imgur publisher reporting an ImgurAnimationResult.
                shareImgurLink(context, project, (ImgurAnimationResult)animationResult, listener);
            }
        });
    }

    /**
     * Renders with the MP4 animator unless an existing MP4 result is already long enough. The
     * share title always comes from originalProject, while rendering may use a lengthened copy.
     */
    private void publishFacebookVideo(final Context context, Intent intent, final Project originalProject, @Nullable final AnimationResult existingAnimationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        Mp4H264Animator animator = new Mp4H264Animator(context);

        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType()) && existingAnimationResult.getDuration() >= MIN_DURATION) {
            shareVideoDirect(context, originalProject, existingAnimationResult, listener);
            return;
        }

        // Any change is made on a clone, so the original project keeps its own timing.
        Project project = originalProject;

        // Repeat the photos if the animation is shorter than the minimum duration
        if (project.getDuration(true) < MIN_DURATION && project.getRepeat() != 1) {
            project = project.clone(false);
            // A project set to play once is never repeated. A repeat of 0 is passed as
            // Integer.MAX_VALUE and any other count as is: a project lasting 400 with repeat 3
            // calls repeatPhotos(1100, 3).
            project.repeatPhotos(MIN_DURATION, project.getRepeat() == 0 ? Integer.MAX_VALUE : project.getRepeat());
        }

        // Still too short, so lengthen the delay of the last frame
        if (project.getDuration(true) < MIN_DURATION) {
            // Avoid cloning more than once
            if (project == originalProject)
                project = project.clone(false);

            // Switching to custom delays lets the last frame take the shortfall. For example, a
            // measured 800 adds 300 to the last delay, so the duration becomes MIN_DURATION.
            project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
            // The shortfall is measured after the switch to custom delays, so it uses the custom
            // timing.
            project.setDelay(project.getCount() - 1, project.getDelay(project.getCount() - 1) + MIN_DURATION - project.getDuration(true));
        }

        // The intent is typed as MP4 here; after success the base class sets data and type again
        // from the result.
        intent.setType(animator.getMimeType());

        createAnimation(context, project, animator, new CreateAnimationTask.CreateAnimationListener() {
            @Override
            public void onCancelled() {
                listener.onCancelled();
            }

            @Override
            public void onError(@NonNull AnimatorException error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(@NonNull AnimationResult animationResult) {
                // The freshly rendered file is shared, titled from the original project rather
                // than the lengthened copy.
                shareVideoDirect(context, originalProject, animationResult, listener);
            }
        });
    }

    private void shareVideoDirect(
            @NonNull final Context context,
            final Project project,
            @NonNull final AnimationResult animationResult,
            @NonNull final CreateAnimationTask.CreateAnimationListener listener) {

        // When the SDK cannot show a video share dialog, an error is reported and nothing is
        // shown.
        if (!ShareDialog.canShow(ShareVideoContent.class)) {
            listener.onError(new AnimatorException("Unable to share videos to Facebook. Check that the Facebook app is installed."));
            return;
        }

        ShareVideoContent videoContent = new ShareVideoContent.Builder()
                .setVideo(new ShareVideo.Builder().setLocalUrl(animationResult.getAnimationFileUri()).build())
                .setContentTitle(ObjectUtils.coalesceString(project.getName(), "Hyperion Animation"))
                .build();

        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        ShareDialog shareDialog = new ShareDialog((Activity)context);
        shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onSuccess(animationResult);
            }

            @Override
            public void onCancel() {
                listener.onCancelled();
            }

            @Override
            public void onError(FacebookException e) {
                // The Facebook error is wrapped so callers only ever see AnimatorException.
                listener.onError(new AnimatorException(e.getMessage(), e));
            }
        });
        // AUTOMATIC lets the SDK choose between the native app and the web dialog.
        shareDialog.show(videoContent, ShareDialog.Mode.AUTOMATIC);
    }

    private void shareImgurLink(
            @NonNull final Context context,
            final Project project,
            @NonNull final ImgurAnimationResult animationResult,
            @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        // The shared link is the Imgur result's URI; no local file goes to Facebook.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(animationResult.getUri())
                .setContentTitle(ObjectUtils.coalesceString(project.getName(), "Hyperion Animation"))
                .build();

        // The same Activity precondition and listener mapping apply as in shareVideoDirect.
        ShareDialog shareDialog = new ShareDialog((Activity)context);
        shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onSuccess(animationResult);
            }

            @Override
            public void onCancel() {
                listener.onCancelled();
            }

            @Override
            public void onError(FacebookException e) {
                listener.onError(new AnimatorException(e.getMessage(), e));
            }
        });
        shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
    }
}
