/*
 * Prepares a square MP4 for Instagram share intents, reusing an earlier result only when it
 * already meets the limits, and otherwise adjusting a clone of the project and rendering again.
 * The caller's project is not changed: each adjustment runs on a clone made by clone(false),
 * created at most once. Duration is raised toward MIN_DURATION first by repeating photos and then
 * by lengthening the last frame, and the output size is clamped between MIN_OUTPUT_SIZE and
 * MAX_OUTPUT_SIZE.
 */
package com.belnonia.hyperion.publishers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.animators.Mp4H264Animator;
import com.belnonia.hyperion.widget.CreateAnimationTask;

public class InstagramPublisher extends AnimationPublisher {
    private static final int MAX_DURATION = 59100;
    private static final int MIN_DURATION = 3100;
    private static final int MAX_OUTPUT_SIZE = 1080;
    private static final int MIN_OUTPUT_SIZE = 640;

    public boolean isMatch(@NonNull Intent intent) {
        return (intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("com.instagram."));
    }

    public void publish(@NonNull Context context, @NonNull Intent intent, @NonNull Project project,
            @Nullable AnimationResult existingAnimationResult, @NonNull CreateAnimationTask.CreateAnimationListener listener) {
        Mp4H264Animator animator = new Mp4H264Animator(context);

        // Reuse needs the MP4 MIME type, at least MIN_DURATION, a shortest side of exactly 640 and
        // an aspect of exactly 1.0; any other earlier result is rendered again.
        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType()) &&
                existingAnimationResult.getDuration() >= MIN_DURATION && existingAnimationResult.getSize().getMinimumDim() == MIN_OUTPUT_SIZE &&
                existingAnimationResult.getSize().getAspect() == 1.0f) {
            listener.onSuccess(existingAnimationResult);
        }
        else {
            Project originalProject = project;

            // Ensure minimum duration
            if (project.getDuration(true) < MIN_DURATION && project.getRepeat() != 1) {
                // Project must be updated
                project = project.clone(false);
                // A repeat of 0 is passed as Integer.MAX_VALUE, so photos may repeat as often as
                // needed to reach MIN_DURATION; a repeat of 1 skips this step entirely.
                project.repeatPhotos(MIN_DURATION, project.getRepeat() == 0 ? Integer.MAX_VALUE : project.getRepeat());
            }

            if (project.getDuration(true) < MIN_DURATION) {
                // Project must be updated
                if (project == originalProject)
                    project = project.clone(false);

                // Update project to use a custom delay for last frame
                project.setSpeed(SpeedMode.CUSTOM_DELAY, 0.0f);
                // Any shortfall left after repeating is added to the last frame's delay. It is
                // measured after the switch to custom delays, so the total becomes MIN_DURATION.
                project.setDelay(project.getCount() - 1, project.getDelay(project.getCount() - 1) + MIN_DURATION - project.getDuration(true));
            }

            // Ensure size
            if (project.getOutputImageSize() < MIN_OUTPUT_SIZE || project.getOutputImageSize() > MAX_OUTPUT_SIZE) {
                // Project must be updated
                if (project == originalProject)
                    project = project.clone(false);

                // An out-of-range size moves to the nearer limit: 480 becomes 640 and 2048 becomes
                // 1080.
                project.setOutputImageSize(project.getOutputImageSize() < MIN_OUTPUT_SIZE ? MIN_OUTPUT_SIZE : MAX_OUTPUT_SIZE);
            }

            // The intent's type is set to the animator's MIME type so it describes the MP4 that is
            // produced.
            intent.setType(animator.getMimeType());

            createAnimation(context, project, animator, listener);
        }
    }
}
