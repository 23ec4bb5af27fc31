/*
 * Handles intents typed "video/mp4", compared case-insensitively, by returning an earlier result
 * with the same MIME type or rendering the project with Mp4H264Animator.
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

public class Mp4Publisher extends AnimationPublisher {
    public Mp4Publisher() {
    }

    public boolean isMatch(@NonNull Intent intent) {
        // An intent with no type yields false, since equalsIgnoreCase(null) returns false.
        return "video/mp4".equalsIgnoreCase(intent.getType());
    }

    public void publish(@NonNull Context context, @NonNull Intent intent, @NonNull Project project,
            @Nullable AnimationResult existingAnimationResult, @NonNull CreateAnimationTask.CreateAnimationListener listener) {
        Mp4H264Animator animator = new Mp4H264Animator(context);
        // Reuse depends only on the MIME type; the earlier result's size and duration are not
        // checked.
        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType()))
            listener.onSuccess(existingAnimationResult);
        else
            createAnimation(context, project, animator, listener);
    }
}
