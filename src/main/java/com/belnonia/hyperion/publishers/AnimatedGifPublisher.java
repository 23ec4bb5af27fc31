/*
 * Publishes an animation as a GIF. It claims intents whose MIME type is image/gif and hands back a
 * supplied result that already has the GIF animator's type. Otherwise it defers to the base
 * class's createAnimation, which may still reuse the project's latest saved file before rendering
 * a new one.
 */
package com.belnonia.hyperion.publishers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.animators.GifAnimator;
import com.belnonia.hyperion.widget.CreateAnimationTask;

public class AnimatedGifPublisher extends AnimationPublisher {
    @Override
    public boolean isMatch(@NonNull Intent intent) {
        // A null type compares unequal, so intents without a type never match.
        return "image/gif".equalsIgnoreCase(intent.getType());
    }

    @Override
    public void publish(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable final AnimationResult existingAnimationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        GifAnimator animator = new GifAnimator(context);

        if (existingAnimationResult != null && animator.getMimeType().equalsIgnoreCase(existingAnimationResult.getMimeType())) {
            listener.onSuccess(existingAnimationResult);
            return;
        }

        createAnimation(context, project, animator, listener);
    }
}
