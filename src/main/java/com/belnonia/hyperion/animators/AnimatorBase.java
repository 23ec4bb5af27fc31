/*
 * Template for animators. createAnimation calls the subclass hooks in a fixed order: initialize,
 * addFrame once per frame, then finish, and close runs whatever happens. It publishes progress per
 * frame and stops early once the task is cancelled. Subclasses fetch frame images through
 * getBitmap, which crops each photo, adds its overlay, reduces quality and, when a subclass asks,
 * draws the frame over the previous one. Kept bitmaps are recycled when the run ends.
 */
package com.belnonia.hyperion.animators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belnonia.AsyncTaskState;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.OverlayTransformation;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.QualityReducerTransformation;

import java.io.IOException;

public abstract class AnimatorBase implements Animator
{
	private static final String LOG_TAG = "Animator";

	private final @NonNull Context mContext;
	private @Nullable Bitmap mPreviousBitmap;
	private @Nullable Bitmap mReusableBitmap;

	protected AnimatorBase(@NonNull Context context)
	{
		mContext = context;
	}

	@Override
	public @NonNull AnimationResult createAnimation(@NonNull Project project,
		@NonNull AsyncTaskState asyncState)
		throws AnimatorException
	{
		// An empty project throws here, before initialize, so close is not called for it.
		int totalSteps = project.getCount(true);
		if (totalSteps == 0)
			throw new IllegalArgumentException("No photos have been provided.");

		try
		{
			Log.d(LOG_TAG, "Initializing");
			initialize(project);

			int step = 0;
			for (int i = 0;
				 i < project.getCount() && !asyncState.isCancelled();
				 ++i, ++step)
			{
				Log.d(LOG_TAG, "Adding frame " + i);
				asyncState.publishProgress(step + 1, totalSteps);
				addFrame(project, i);
			}

			// The reverse pass skips the last and first frames so they are not repeated: with 5
			// photos, the frames are 0,1,2,3,4 and then 3,2,1, giving 8 steps.
			for (int i = project.getCount() - 2;
				 project.isAutoReverse() && i > 0 && !asyncState.isCancelled();
				 --i, ++step)
			{
				Log.d(LOG_TAG, "Adding reverse frame " + i);
				asyncState.publishProgress(step + 1, totalSteps);
				addFrame(project, i);
			}

			// Published even after a cancel, so progress always ends at the total.
			asyncState.publishProgress(totalSteps, totalSteps);
			Log.d(LOG_TAG, "Finishing up");
			return finish(project);
		}
		finally
		{
			// Runs after success, failure or cancel; clearing the kept bitmaps lets the next run
			// start with no previous frame.
			close();

			if (mPreviousBitmap != null)
			{
				mPreviousBitmap.recycle();
				mPreviousBitmap = null;
			}

			if (mReusableBitmap != null)
			{
				mReusableBitmap.recycle();
				mReusableBitmap = null;
			}
		}
	}

	protected abstract void initialize(@NonNull Project project)
		throws AnimatorException;
	protected abstract void addFrame(@NonNull Project project, int index)
		throws AnimatorException;
	protected abstract @NonNull AnimationResult finish(@NonNull Project project)
		throws AnimatorException;
	protected abstract void close();

	/**
	 * Returns false by default; subclasses that want each frame drawn over the previous one
	 * override this.
	 */
	protected boolean frameRequiresComposition(Project project, int index)
	{
		return false;
	}

	protected final @NonNull Bitmap getBitmap(@NonNull Project project,
		int frameIndex)
		throws IOException
	{
		Bitmap bitmap = getTransformedFrameBitmap(project, frameIndex);

		if (frameRequiresComposition(project, frameIndex)
			&& mPreviousBitmap != null)
		{
			// Draws the new frame onto the kept one, then replaces the kept bitmap with a mutable
			// copy and recycles the old one. The frame bitmap is recycled too, and the composed
			// copy is returned. That copy is recycled on the next composed call, so it is valid
			// only until then.
			new Canvas(mPreviousBitmap).drawBitmap(bitmap, 0, 0, null);
			if (mPreviousBitmap != bitmap)
			{
				Bitmap temp = mPreviousBitmap;
				mPreviousBitmap = mPreviousBitmap.copy(
					Bitmap.Config.ARGB_8888, true);
				temp.recycle();
			}
			if (bitmap != mPreviousBitmap)
			{
				bitmap.recycle();
				bitmap = mPreviousBitmap;
			}
		}

		if (mPreviousBitmap == null)
			mPreviousBitmap = bitmap;

		return bitmap;
	}

	private @NonNull Bitmap getTransformedFrameBitmap(@NonNull Project project,
		int frameIndex)
		throws IOException
	{
		ImageTransformation transformation =
			project.getImageTransformation(frameIndex);
		Photo photo = project.getPhoto(frameIndex);
		// Cropped to the project's output size, then overlaid for this frame index, then reduced
		// in quality from the project's setting.
		Bitmap bitmap = transformation.createCroppedImage(
			photo, project.getOutputXYSize(), mReusableBitmap);
		bitmap = new OverlayTransformation(mContext, project, frameIndex).transform(bitmap);
		return new QualityReducerTransformation()
			.setQualityFromProject(project).transform(bitmap);
	}
}
