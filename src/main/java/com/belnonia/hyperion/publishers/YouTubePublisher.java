/*
 * Prepares an MP4 for share intents aimed at the YouTube app, returning an earlier result when its
 * MIME type matches the Mp4H264Animator's and otherwise rendering the project again.
 */
package com.belnonia.hyperion.publishers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.animators.Mp4H264Animator;
import com.belnonia.hyperion.widget.CreateAnimationTask;

public class YouTubePublisher extends AnimationPublisher {
    public boolean isMatch(@NonNull Intent intent) {
        // Only explicit intents whose component package starts with "com.google.android.youtube" match.
        return (intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("com.google.android.youtube"));
    }

    public void publish(@NonNull Context context, @NonNull Intent intent, @NonNull Project project,
            @Nullable AnimationResult existingAnimationResult, @NonNull CreateAnimationTask.CreateAnimationListener listener) {
        Mp4H264Animator animator = new Mp4H264Animator(context);

        // Only the MIME type, compared case-insensitively, decides reuse, and in that case the
        // intent's type is left unchanged.
        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType()))
            listener.onSuccess(existingAnimationResult);
        else {
            // Setting the type before rendering makes the intent carry the MP4 MIME type for the
            // receiving app.
            intent.setType(animator.getMimeType());

            createAnimation(context, project, animator, listener);
        }
    }
}
