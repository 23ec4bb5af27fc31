/*
 * Contract for turning a project into an animation result, reporting progress through the task
 * state, and naming the output's mime type.
 */
package com.belnonia.hyperion.animators;

import android.support.annotation.NonNull;

import com.belnonia.AsyncTaskState;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.Project;

public interface Animator
{
	@NonNull AnimationResult createAnimation(@NonNull Project project,
		@NonNull AsyncTaskState asyncState)
		throws AnimatorException;

	@NonNull String getMimeType();
}
